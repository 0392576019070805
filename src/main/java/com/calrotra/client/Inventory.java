/*
 * Keeps owned purchases in a map keyed by sku; adding the same sku again replaces the earlier one,
 * and an absent sku gives false or null.
 */
package com.calrotra.client;

import java.util.HashMap;
import java.util.Map;

// The owned purchases that InAppPurchaseHelper.queryPurchases found, by sku.
public class Inventory {
  private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

  public boolean hasPurchase(String sku) {
    return mPurchaseMap.containsKey(sku);
  }

  public Purchase getPurchase(String sku) {
    return mPurchaseMap.get(sku);
  }

  void addPurchase(Purchase purchase) {
    mPurchaseMap.put(purchase.getSku(), purchase);
  }
}
