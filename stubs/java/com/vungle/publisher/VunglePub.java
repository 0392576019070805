/*
 * Stand-in for the Vungle ad SDK's VunglePub, which no registry serves; ad services are not
 * rebuilt. It logs under tag "VunglePub" what the SDK would do: an ad plays only once init has
 * given it an app id.
 */
package com.vungle.publisher;

import android.content.Context;
import android.util.Log;

public class VunglePub {
  private static final String TAG = "VunglePub";
  private static final VunglePub INSTANCE = new VunglePub();
  private String appId;

  public static VunglePub getInstance() {
    return INSTANCE;
  }

  public void init(Context context, String appId) {
    this.appId = appId;
    Log.i(TAG, "init(" + appId + ")");
  }

  public void onPause() {
    Log.i(TAG, "onPause()");
  }

  public void onResume() {
    Log.i(TAG, "onResume()");
  }

  /**
   * Only logs here, while the Vungle SDK would show an ad.
   */
  public void playAd() {
    if (appId == null) {
      Log.i(TAG, "no ad played: init was not called");
    } else {
      Log.i(TAG, "playing ad for app id " + appId);
    }
  }
}
