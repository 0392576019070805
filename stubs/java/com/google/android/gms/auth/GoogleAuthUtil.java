/*
 * Stand-in for Google Play services' GoogleAuthUtil. It hands on to Android's AccountManager:
 * the token is the account manager's auth token for that Google account and scope.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

public final class GoogleAuthUtil {
  private GoogleAuthUtil() {}

  public static String getToken(Context context, String accountName, String scope)
      throws IOException, UserRecoverableAuthException, GoogleAuthException {
    AccountManager accountManager = AccountManager.get(context);
    for (Account account : accountManager.getAccountsByType(GoogleApiClient.ACCOUNT_TYPE)) {
      if (account.name.equals(accountName)) {
        String token;
        try {
          token = accountManager.blockingGetAuthToken(account, scope, true);
        } catch (IOException e) {
          throw e;
        } catch (Exception e) {
          // Every failure but an I/O error, including one that needs the user's consent, becomes a
          // plain GoogleAuthException, so UserRecoverableAuthException is never thrown, unlike
          // Play services.
          throw new GoogleAuthException(e.toString());
        }
        if (token == null) {
          throw new GoogleAuthException("No token for " + accountName);
        }
        return token;
      }
    }
    throw new GoogleAuthException("Unknown account " + accountName);
  }

  public static void clearToken(Context context, String token) {
    AccountManager.get(context).invalidateAuthToken(GoogleApiClient.ACCOUNT_TYPE, token);
  }
}
