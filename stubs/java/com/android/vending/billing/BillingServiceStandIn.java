/*
 * Stand-in for Google Play's in-app billing service, which is not rebuilt. It answers unpaid:
 * "inapp" is supported, nothing is owned until a test's own call to addOwnedPurchase, and a buy
 * intent opens its purchase screen, whose result the host (under Robolectric, a test) delivers.
 * Owned purchases are listed one a page, with a continuation token for the next.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
  private final Context context;
  private final ArrayList<String> ownedData = new ArrayList<>();
  private final ArrayList<String> ownedSignatures = new ArrayList<>();

  public BillingServiceStandIn(Context context) {
    this.context = context;
  }

  public void addOwnedPurchase(String purchaseJson, String signature) {
    ownedData.add(purchaseJson);
    ownedSignatures.add(signature);
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    return "inapp".equals(type) ? 0 : 3;
  }

  @Override
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                             String developerPayload) {
    Intent screen = new Intent("com.android.vending.billing.PURCHASE")
        .setPackage("com.android.vending").putExtra("sku", sku).putExtra("payload", developerPayload);
    Bundle result = new Bundle();
    result.putInt("RESPONSE_CODE", 0);
    // Always answers 0 with a buy intent here, whatever the sku and whether it is already owned;
    // Play's service answers an unknown or owned item with an error code.
    result.putParcelable("BUY_INTENT",
        PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
    return result;
  }

  @Override
  public Bundle getPurchases(int apiVersion, String packageName, String type,
                             String continuationToken) {
    int page = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
    Bundle result = new Bundle();
    result.putInt("RESPONSE_CODE", 0);
    ArrayList<String> data = new ArrayList<>();
    ArrayList<String> signatures = new ArrayList<>();
    if (page < ownedData.size()) {
      data.add(ownedData.get(page));
      signatures.add(ownedSignatures.get(page));
    }
    result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    if (page + 1 < ownedData.size()) {
      result.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(page + 1));
    }
    return result;
  }
}
