/* Stand-in for Google Play services' Plus: the account that a client signed in with. */
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
  public static final Api API = new Api();
  public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
  public static final Accounts AccountApi = new Accounts();

  private Plus() {}

  public static final class Accounts {
    // The name of the device's Google account, or null when it has none.
    public String getAccountName(GoogleApiClient client) {
      // Takes the device's first Google account whether or not the client connected, while Play
      // services gives the signed-in account.
      Account[] accounts = AccountManager.get(client.getContext())
          .getAccountsByType(GoogleApiClient.ACCOUNT_TYPE);
      return accounts.length == 0 ? null : accounts[0].name;
    }
  }
}
