/*
 * Wraps Play's billing binder service for the app. startSetup binds to it and reports through a
 * listener whether "inapp" billing is supported; only after that success may launchPurchaseFlow
 * and queryPurchases use mService. A purchase runs in two halves: launchPurchaseFlow saves the
 * request code and listener and opens Play's purchase screen, and the hosting activity must pass
 * its activity result to handleActivityResult. That method matches the code, clears the listener
 * and reports once. Both purchase results and owned-purchase lists are checked with the RSA public
 * key before anything reaches a listener or the Inventory, and dispose unbinds and drops all
 * state.
 */
package com.calrotra.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (version 3): sets it up, starts a purchase,
 * takes its result and lists owned purchases. Every purchase is checked against the app's public
 * key before it is handed on.
 */
public class InAppPurchaseHelper {

  public interface OnSetupFinishedListener {
    void onCompleted();
    void onFailed(String message);
  }

  public interface OnPurchaseFinishedListener {
    void onCompleted(Purchase info);
    void onFailed(String message);
  }

  /**
   * Sent as the API version on every service call; RESULT_OK is the billing success code 0, not
   * Activity.RESULT_OK, which is -1.
   */
  private static final int API_VERSION = 3;
  private static final int RESULT_OK = 0;

  private final Context mContext;
  private final String mPublicKey;
  /**
   * Null until onServiceConnected and again after a disconnect or dispose; launchPurchaseFlow
   * catches the exception a null here raises and reports it as a failure, while queryPurchases
   * lets it reach its caller.
   */
  private IInAppBillingService mService = null;
  private ServiceConnection mServiceConn = null;
  /**
   * mRequestCode and mPurchaseListener describe the one purchase in flight; a second launch
   * overwrites both, so only the latest listener hears a result.
   */
  private int mRequestCode;
  private OnPurchaseFinishedListener mPurchaseListener = null;

  public InAppPurchaseHelper(Context context, String base64PublicKey) {
    mContext = context;
    mPublicKey = base64PublicKey;
  }

  public void startSetup(final OnSetupFinishedListener listener) {
    // Kept in a field so that dispose can unbind it; Android calls these callbacks on the main
    // thread.
    mServiceConn = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        mService = IInAppBillingService.Stub.asInterface(binder);
        // asInterface gives null for a binder it cannot use, and that is reported like a missing
        // service.
        if (mService == null) {
          listener.onFailed("Billing service unavailable on device");
          return;
        }
        try {
          int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), "inapp");
          // Only "inapp" is checked; any nonzero answer fails setup with that number in the
          // message.
          if (response == RESULT_OK) {
            listener.onCompleted();
          } else {
            listener.onFailed("In-app billing not supported: " + response);
          }
        } catch (Exception e) {
          listener.onFailed("Error checking for billing support: " + e);
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // Only the binder is dropped; mServiceConn stays so that dispose still unbinds.
        mService = null;
      }
    };
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // The package makes the intent explicit; from Android 5.0 bindService throws for an implicit
    // service intent.
    intent.setPackage("com.android.vending");
    // bindService returns false when nothing answers the intent, as on a device without the Play
    // Store, and then no callback will come, so the failure is reported here and dispose has
    // nothing to unbind.
    if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
      mServiceConn = null;
      listener.onFailed("Billing service unavailable on device");
    }
  }

  public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                 OnPurchaseFinishedListener listener, String extraData) {
    try {
      Bundle buyIntentBundle = mService.getBuyIntent(
          API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
      int response = getResponseCode(buyIntentBundle);
      if (response != RESULT_OK) {
        listener.onFailed("Unable to buy item, error response: " + response);
        return;
      }
      PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
      // Both are saved before the screen starts, because its result comes back later through
      // handleActivityResult.
      mRequestCode = requestCode;
      mPurchaseListener = listener;
      activity.startIntentSenderForResult(
          pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    } catch (Exception e) {
      // A throw from a missing BUY_INTENT or from startIntentSenderForResult may follow the save
      // above, so the listener is cleared and a stray result is then ignored.
      mPurchaseListener = null;
      listener.onFailed("Failed to launch purchase flow: " + e);
    }
  }

  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Read once and cleared before any callback, so each purchase is reported at most once, even
    // when the listener starts the next purchase from inside its callback.
    OnPurchaseFinishedListener listener = mPurchaseListener;
    // A result for another request code, or one arriving with no purchase pending, is left for
    // other code.
    if (requestCode != mRequestCode || listener == null) {
      return;
    }
    mPurchaseListener = null;
    // Cancellation is checked before data, since a cancelled screen may return no Intent at all.
    if (resultCode == Activity.RESULT_CANCELED) {
      listener.onFailed("Purchase cancelled");
      return;
    }
    if (data == null) {
      listener.onFailed("Null data in purchase result");
      return;
    }
    int response = getResponseCode(data.getExtras());
    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
    // Both codes must mean success: resultCode must be Activity.RESULT_OK (-1), and RESPONSE_CODE
    // must be 0, which a missing code also counts as.
    if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
      listener.onFailed("Purchase failed, response: " + response);
    } else if (purchaseData == null || signature == null) {
      listener.onFailed("Purchase data or signature missing");
    } else if (!verify(purchaseData, signature)) {
      listener.onFailed("Signature verification failed");
    } else {
      try {
        listener.onCompleted(new Purchase(purchaseData, signature));
      } catch (Exception e) {
        // Purchase throws JSONException when the JSON lacks productId.
        listener.onFailed("Failed to parse purchase data: " + e);
      }
    }
  }

  // Returns 0 when every page of owned purchases was read, else the service's error code.
  public int queryPurchases(Inventory inv, String itemType) throws Exception {
    // A null token asks for the first page; each page's INAPP_CONTINUATION_TOKEN asks for the
    // next, and a missing or empty token ends the loop, so three pages read with tokens null, then
    // two tokens, then none.
    String continueToken = null;
    do {
      Bundle owned = mService.getPurchases(
          API_VERSION, mContext.getPackageName(), itemType, continueToken);
      int response = getResponseCode(owned);
      if (response != RESULT_OK) {
        // An error on a later page returns at once, leaving in inv the purchases already added
        // from earlier pages.
        return response;
      }
      ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
      ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
      // The data and signature lists pair up by index.
      for (int i = 0; i < dataList.size(); i++) {
        if (verify(dataList.get(i), signatureList.get(i))) {
          inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
        } else {
          // A bad signature drops only that item, and the loop goes on with the rest.
          ANDROID_LOG.log("Owned purchase with a bad signature left out: " + dataList.get(i));
        }
      }
      continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
    } while (!TextUtils.isEmpty(continueToken));
    return RESULT_OK;
  }

  /**
   * Can be called more than once, since later calls only clear fields, and a result arriving after
   * it is ignored by handleActivityResult.
   */
  public void dispose() {
    if (mServiceConn != null) {
      mContext.unbindService(mServiceConn);
      mServiceConn = null;
    }
    mService = null;
    mPurchaseListener = null;
  }

  // The service may put the response code as an int or a long; a missing one means success.
  private static int getResponseCode(Bundle bundle) {
    Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
    return code == null ? RESULT_OK : ((Number) code).intValue();
  }

  // SHA1withRSA over the purchase JSON, checked with the Base64 X.509 public key.
  private boolean verify(String signedData, String signature) {
    try {
      // A fresh Signature and key are built on every call, so nothing carries over between
      // purchases; any failure, such as bad Base64 in the key or signature, counts as not
      // verified.
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
          new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
      // The JSON is hashed as UTF-8, which must match how the signer encoded it; PurchaseTest.sign
      // does the same.
      sig.update(signedData.getBytes("UTF-8"));
      return sig.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (Exception e) {
      ANDROID_LOG.log("Signature verification error: " + e);
      return false;
    }
  }
}
