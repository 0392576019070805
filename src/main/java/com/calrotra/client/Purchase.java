/*
 * Keeps a purchase's raw JSON and signature unchanged, because the signature covers exactly that
 * text, and reads the sku out once.
 */
package com.calrotra.client;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as Google Play reports it: its JSON, the signature over that JSON, and its sku.
public class Purchase {
  private final String mOriginalJson;
  private final String mSignature;
  private final String mSku;

  public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
    mOriginalJson = jsonPurchaseInfo;
    mSignature = signature;
    // Throws JSONException when the text is not a JSON object or lacks productId;
    // handleActivityResult catches it, while queryPurchases passes it to its caller.
    mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
  }

  public String getOriginalJson() {
    return mOriginalJson;
  }

  public String getSignature() {
    return mSignature;
  }

  public String getSku() {
    return mSku;
  }

  @Override
  public String toString() {
    return "Purchase(" + mSku + "): " + mOriginalJson;
  }
}
