/*
 * Drives NativeActivity.loginWithGoogle against the local server. A Google account and its cached
 * token are set up through Robolectric's AccountManager, and each test checks the form body posted
 * to /login, or that nothing was posted.
 */
package com.calrotra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
  /**
   * Tokens are stored under this scope, so the app finds them only if it asks for the same scope.
   */
  static final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.profile.emails.read";
  static final Account ACCOUNT = new Account("player@localhost", "com.google");

  MockWebServer server;
  NativeActivity activity;
  AccountManager accounts;

  @Before
  public void setUp() throws Exception {
    server = startServer();
    activity = launch();
    accounts = AccountManager.get(activity);
  }

  void login() {
    activity.loginWithGoogle("client-1", server.url("/login").toString(), "s=1");
  }

  @Test
  public void loginPostsFreshTokenOfDeviceAccount() throws Exception {
    shadowOf(accounts).addAccount(ACCOUNT);
    accounts.setAuthToken(ACCOUNT, SCOPE, "tok/1");
    login();
    // Form-encoded: the state s=1 becomes s%3D1, and tok/1 becomes tok%2F1.
    assertEquals("state=s%3D1&access_token=tok%2F1", awaitPost(server));
    // The cached token was invalidated after use, so peekAuthToken finds none.
    assertNull(accounts.peekAuthToken(ACCOUNT, SCOPE));
  }

  @Test
  public void loginWithoutGoogleAccountFailsWithToast() {
    login();
    shadowOf(Looper.getMainLooper()).idle();
    // With no account added, login ends in this toast before any request.
    assertEquals("GoogleApiClient connection failure: 4", ShadowToast.getTextOfLatestToast());
    assertEquals(0, server.getRequestCount());
  }

  @Test
  public void secondLoginWhileOneRunsIsRefused() throws Exception {
    shadowOf(accounts).addAccount(ACCOUNT);
    accounts.setAuthToken(ACCOUNT, SCOPE, "tok1");
    login();
    // The second call comes while the first is still running, since the looper is not idled
    // between them.
    login();
    assertTrue(log().contains("GoogleApiClient connection flow is already ongoing"));
    awaitPost(server);
    // Waiting for the status-200 line before counting ensures a late second post would be counted
    // too.
    awaitLog("sendAuthCodeToServer: Server responded with status 200");
    assertEquals(1, server.getRequestCount());
  }

  @Test
  public void tokenErrorPostsNothingAndNextLoginStartsAfresh() throws Exception {
    shadowOf(accounts).addAccount(ACCOUNT);
    // No token is stored for the account, so the fetch fails and logs "Could not get auth code".
    login();
    awaitLog("Could not get auth code");
    assertEquals(0, server.getRequestCount());
    accounts.setAuthToken(ACCOUNT, SCOPE, "tok2");
    login();
    // Passing shows that the failed first attempt did not leave a login marked as ongoing.
    assertEquals("state=s%3D1&access_token=tok2", awaitPost(server));
  }
}
