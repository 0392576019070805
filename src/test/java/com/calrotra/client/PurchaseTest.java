/*
 * Runs pay and restore through NativeActivity against BillingServiceStandIn and the local server.
 * Each test makes a fresh RSA key pair, gives the app the public key, signs purchase JSON with the
 * private key, and checks the form body posted to /pay. The app can bind only after
 * installBillingService registers the billing binder for Play's intent; without it, bindService
 * fails.
 */
package com.calrotra.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;

public class PurchaseTest extends AppTest {
  static final String GEM = "{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}";

  KeyPair keys;
  String publicKey;
  MockWebServer server;
  NativeActivity activity;
  BillingServiceStandIn billing;

  @Before
  public void setUp() throws Exception {
    // A new pair for each test means a signature from another test, or from another pair, never
    // verifies.
    keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    // getEncoded gives the X.509 form that verify reads with X509EncodedKeySpec, and
    // android.util.Base64 with DEFAULT decodes this standard Base64.
    publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    server = startServer();
    activity = launch();
    billing = new BillingServiceStandIn(activity);
  }

  // The device has the Play Store, whose billing service answers the bind.
  void installBillingService() {
    // Maps that exact action and package to the binder, so the app's bindService delivers it
    // through onServiceConnected.
    shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.android.vending.billing.InAppBillingService.BIND")
            .setPackage("com.android.vending"),
        new ComponentName("com.android.vending", "BillingService"), billing);
  }

  static String sign(KeyPair keys, String json) throws Exception {
    Signature signature = Signature.getInstance("SHA1withRSA");
    signature.initSign(keys.getPrivate());
    signature.update(json.getBytes("UTF-8"));
    return Base64.getEncoder().encodeToString(signature.sign());
  }

  static String purchaseBody(String json, String signature) throws Exception {
    // URLEncoder turns the JSON's quotes, braces and colons into %XX escapes, and a signature's
    // '+' and '/' into %2B and %2F, as the app's form body must.
    return "state=s%3D1&purchase=" + URLEncoder.encode(json, "UTF-8")
        + "&signature=" + URLEncoder.encode(signature, "UTF-8");
  }

  // Buys the gem and has the purchase screen answer with resultCode and a purchase so signed.
  String buy(int resultCode, String signature) throws Exception {
    installBillingService();
    activity.payWithGoogle("gem", publicKey, server.url("/pay").toString(), "s=1");
    // Setup, the buy intent and the launch of the purchase screen all finish in this idle.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1003, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    // The purchase screen's result is delivered straight to onActivityResult under the same
    // request code.
    activity.onActivityResult(1003, resultCode, new Intent().putExtra("RESPONSE_CODE", 0)
        .putExtra("INAPP_PURCHASE_DATA", GEM).putExtra("INAPP_DATA_SIGNATURE", signature));
    return awaitPost(server);
  }

  @Test
  public void purchasePostsVerifiedPurchase() throws Exception {
    String signature = sign(keys, GEM);
    assertEquals(purchaseBody(GEM, signature), buy(Activity.RESULT_OK, signature));
  }

  @Test
  public void cancelledOrBadlySignedPurchasePostsError() throws Exception {
    // A cancel is reported before the data is read, so a null signature does not matter; '+' is an
    // encoded space.
    assertEquals("state=s%3D1&error=Purchase+cancelled", buy(Activity.RESULT_CANCELED, null));
    // Signed with another pair, so the app's public key rejects it.
    String forged = sign(KeyPairGenerator.getInstance("RSA").generateKeyPair(), GEM);
    assertEquals("state=s%3D1&error=Signature+verification+failed", buy(Activity.RESULT_OK, forged));
  }

  @Test
  public void restorePostsOwnedPurchaseFromAnyPage() throws Exception {
    String other = "{\"productId\":\"sword\"}";
    // Sword is on page 0 and gem on page 1, so a restore that read only the first page would post
    // No purchase found.
    billing.addOwnedPurchase(other, sign(keys, other));
    billing.addOwnedPurchase(GEM, sign(keys, GEM));
    installBillingService();
    activity.restoreGooglePayment("gem", publicKey, server.url("/pay").toString(), "s=1");
    assertEquals(purchaseBody(GEM, sign(keys, GEM)), awaitPost(server));
  }

  @Test
  public void restoreOfSkuNotOwnedOrBadlySignedPostsNoPurchaseFound() throws Exception {
    // The only owned gem is signed with another pair, so queryPurchases drops it and the restore
    // finds no gem.
    billing.addOwnedPurchase(GEM, sign(KeyPairGenerator.getInstance("RSA").generateKeyPair(), GEM));
    installBillingService();
    activity.restoreGooglePayment("gem", publicKey, server.url("/pay").toString(), "s=1");
    assertEquals("state=s%3D1&error=No+purchase+found", awaitPost(server));
  }

  @Test
  public void purchaseWithoutBillingServicePostsSetupFailure() throws Exception {
    // Without installBillingService, bindService fails, and setup's failure message is posted as
    // the error.
    activity.payWithGoogle("gem", publicKey, server.url("/pay").toString(), "s=1");
    assertEquals("state=s%3D1&error=Billing+service+unavailable+on+device", awaitPost(server));
  }
}
