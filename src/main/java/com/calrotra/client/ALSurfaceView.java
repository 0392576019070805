/*
 * A SurfaceView that layouts can inflate, because its two-argument constructor hands the XML
 * attributes straight to SurfaceView.
 */
package com.calrotra.client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

// The surface that the native engine draws on; NativeActivity follows its holder's callbacks.
public class ALSurfaceView extends SurfaceView {
  public ALSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
