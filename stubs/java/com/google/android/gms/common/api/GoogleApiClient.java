/*
 * Stand-in for Google Play services' GoogleApiClient; sign-in services are not rebuilt. It hands
 * on to Android's AccountManager: connect() succeeds, on the main thread, when the device has a
 * Google account, and fails with SIGN_IN_REQUIRED and no resolution when it has none.
 */
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
  public static final String ACCOUNT_TYPE = "com.google";

  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);
    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  private final Context context;
  private final ConnectionCallbacks callbacks;
  private final OnConnectionFailedListener failedListener;
  private final Handler handler = new Handler(Looper.getMainLooper());

  private GoogleApiClient(Builder builder) {
    context = builder.context;
    callbacks = builder.callbacks;
    failedListener = builder.failedListener;
  }

  public Context getContext() {
    return context;
  }

  /**
   * This stub never calls onConnectionSuspended, which Play services calls when its service
   * connection is lost.
   */
  public void connect() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).length > 0) {
          callbacks.onConnected(null);
        } else {
          failedListener.onConnectionFailed(
              new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
        }
      }
    });
  }

  // Ends the connection: a connect() whose answer has not come yet gives none.
  public void disconnect() {
    handler.removeCallbacksAndMessages(null);
  }

  public static class Builder {
    private final Context context;
    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;

    public Builder(Context context) {
      this.context = context;
    }

    /**
     * Ignored here, unlike Play services, which connects only the APIs and scopes added.
     */
    public Builder addApi(Api api) {
      return this;
    }

    public Builder addScope(Scope scope) {
      return this;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
      this.callbacks = callbacks;
      return this;
    }

    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
      this.failedListener = listener;
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(this);
    }
  }
}
