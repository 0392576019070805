package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Api: a name for an API that a client asks for. */
public final class Api {
  public Api() {}
}
