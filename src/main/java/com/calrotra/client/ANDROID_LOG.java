/*
 * Sends client log messages to Android's verbose log, tagged "jclient".
 */
package com.calrotra.client;

import android.util.Log;

class ANDROID_LOG {
	public static void log(String msg) {
		Log.v("jclient", msg);
	}
}
