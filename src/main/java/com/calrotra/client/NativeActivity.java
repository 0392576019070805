/*
 * Connects a native client to the Android activity, sign-in, in-app billing and ad libraries. The
 * activity loads three native libraries and forwards lifecycle, surface, key, touch and typed-text
 * events to native methods. Public methods such as printMessage, openBrowser and triggerFinish
 * post their work to the UI thread, so they can be called from other threads. Google login builds
 * a GoogleApiClient, fetches an auth code on a background task once connected, and posts it to a
 * redirect URL. Purchases and restores set up a billing helper and post either the purchase JSON
 * with its signature or an error message to a redirect URL. The googleApiClient field marks a
 * login in progress and is read by the connection callbacks, the auth task and onActivityResult.
 */
package com.calrotra.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.vungle.publisher.VunglePub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/**
 * Serves as the surface holder callback and as the connection listener for the GoogleApiClient it
 * builds, so this one instance receives both surface events and sign-in connection results.
 */
public class NativeActivity extends Activity implements SurfaceHolder.Callback,
                                                        GoogleApiClient.ConnectionCallbacks,
                                                        GoogleApiClient.OnConnectionFailedListener {

  /**
   * Request codes passed to startResolutionForResult, startActivityForResult and the purchase
   * flow. onActivityResult switches on them to decide which flow to resume, so the values must
   * stay distinct.
   */
  private static final int REQUEST_RESOLVE_API_CLIENT_ERROR = 1001;
  private static final int REQUEST_RESOLVE_AUTH_CODE_ERROR = 1002;
  private static final int REQUEST_RESOLVE_IN_APP_PURCHASE = 1003;

  /**
   * Cached installation id. It is static, so it is read from disk once per process rather than
   * once per activity instance. getGUID fills it lazily.
   */
  private static String guid = null;
  /**
   * Unicode value of a dead key from the previous key press, or 0 when none is waiting. It carries
   * over between onKeyDown calls.
   */
  private int lastDeadKey = 0;

  /**
   * Login parameters saved by loginWithGoogle and read later: the client id is used for auth code
   * retrieval, and the redirect URL and state data are posted with the code.
   */
  private String m_googleApiClientId = null;
  private String m_googleLoginRedirectUrl = null;
  private String m_googleLoginRedirectData = null;
  /**
   * Non-null while a sign-in connection flow is running. accessGooglePlusService will not start a
   * second flow while it is set. A successful code retrieval and most failure paths set it back to
   * null.
   */
  private GoogleApiClient googleApiClient = null;
  /**
   * Helper for the latest purchase or restore. Each payWithGoogle or restoreGooglePayment call
   * replaces it, and onActivityResult uses it for the purchase request code.
   */
  private InAppPurchaseHelper mPurchaseHelper = null;

  private final VunglePub vunglePub = VunglePub.getInstance();

  static {
    // Loaded in this order when the class is first initialised, before any native method can run.
    // A library that can't be found makes System.loadLibrary throw UnsatisfiedLinkError, and the
    // class fails to load.
    System.loadLibrary("iconv");
    System.loadLibrary("openal");
    System.loadLibrary("client");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity);

    // Keeps the display awake while this window is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // The views are looked up by field name at run time, so a layout may leave out the input box
    // or the surface; both are null-checked before use.
    final EditText inputBox = getInputBox();
    if (inputBox != null) {
      Button bt = getEnterButton();
      bt.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          String input = inputBox.getText().toString();
          // Blank or whitespace-only input is ignored and left in the box. Otherwise the untrimmed
          // text goes to native code and the box is cleared.
          if ((null != input) && (input.trim().length() != 0)) {
            jniOnUserInput(input);
            inputBox.setText("");
          }
        }
      });
    }

    // Registering this activity as the holder callback routes surface creation, resizing and
    // destruction to the native side.
    ALSurfaceView surfaceView = getSurfaceView();
    if (surfaceView != null) {
      surfaceView.getHolder().addCallback(this);
    }

    DisplayMetrics dispMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dispMetrics);
    ANDROID_LOG.log("DisplayMetrics: " + dispMetrics.toString());

    long lastUpdateTime;
    try {
      // lastUpdateTime is in milliseconds, so dividing by 1000 gives whole seconds: 123456 ms
      // becomes 123. It falls back to 0 when the package lookup fails.
      lastUpdateTime =
          getPackageManager().getPackageInfo("com.calrotra.client", 0).lastUpdateTime / 1000;
      ANDROID_LOG.log("LastUpdateTime: " + lastUpdateTime);
    } catch (PackageManager.NameNotFoundException e) {
      ANDROID_LOG.log("Package Info was not found.");
      lastUpdateTime = 0;
    }

    vunglePub.init(this, "YOUR_VUNGLE_APP_ID");

    // Native initialisation runs last, once the display size and update time are known. It
    // receives the installation id, the files directory path, the asset manager and the screen
    // size in pixels.
    jniOnCreate(getGUID(), "NOT"+getFilesDir(), getFilesDir().toString(), getAssets(),
        dispMetrics.widthPixels, dispMetrics.heightPixels, lastUpdateTime);
  }

  @Override
  public void onDestroy() {
    // isFinishing tells native code whether the activity is ending for good or is being destroyed
    // for another reason, such as a configuration change.
    jniOnDestroy(isFinishing());
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart();
    // When a surface view exists, surfaceCreated and surfaceDestroyed drive native start and stop
    // instead, so the calls are not doubled.
    if (getSurfaceView() == null) {
      jniOnStart();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (getSurfaceView() == null) {
      jniOnStop();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Forwards pause and resume to the ad library, which is initialised in onCreate.
    vunglePub.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    vunglePub.onResume();
    ANDROID_LOG.log("onResume() called");
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    ANDROID_LOG.log("onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
    // Each request code resumes the flow that started it. Unknown codes are ignored.
    switch (requestCode) {
      case REQUEST_RESOLVE_API_CLIENT_ERROR:
        // If the user was just resolving a connection error, retry by connecting again.
        if (resultCode == RESULT_OK) {
          googleApiClient.connect();
        } else {
          // Cancelling the resolution drops the client, so a later login can build a new one.
          googleApiClient = null;
        }
        break;
      case REQUEST_RESOLVE_AUTH_CODE_ERROR:
        // If the user was just resolving an auth error, retry retrieving the auth code.
        if (resultCode == RESULT_OK) {
          asyncRetrieveOneTimeAuthCode(m_googleApiClientId);
        } else {
          // Declining the account permission ends the login: the client is disconnected and
          // released.
          googleApiClient.disconnect();
          googleApiClient = null;
        }
        break;
      case REQUEST_RESOLVE_IN_APP_PURCHASE:
        ANDROID_LOG.log("Handling activity result for in app purchase.");
          // Passes the purchase result to the helper created by the latest payWithGoogle call.
          mPurchaseHelper.handleActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  // SurfaceHolder.Callback
  public void surfaceCreated(SurfaceHolder holder) {
    // Native code receives the surface before start is signalled. On destruction, stop comes
    // before the surface is released, so native start and stop bracket a live surface.
    jniOnSurfaceCreate(holder.getSurface());
    jniOnStart();
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    jniOnSurfaceChange(holder.getSurface(), format, w, h);
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    jniOnStop();
    jniOnSurfaceDestroy(holder.getSurface());
  }

  @Override
  public void onBackPressed() {
    // Back presses go only to native code. super is not called, so the activity does not finish on
    // back by itself.
    jniOnBackPressed();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Any character is sent before the key code, so native code sees jniOnChar and then
    // jniOnKeyDown for the same press. The first press of a dead key produces no character.
    int unicodeChar = extractUnicodeCharacterFromKeyEvent(event);
    if (unicodeChar != 0) {
      jniOnChar(unicodeChar);
    }
    // Native code returns true when it consumed the key; otherwise the platform's default handling
    // runs.
    if (!jniOnKeyDown(keyCode)) {
      return super.onKeyDown(keyCode, event);
    }
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (!jniOnKeyUp(keyCode)) {
      return super.onKeyUp(keyCode, event);
    }
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The id and coordinates belong to the pointer that caused this event. Coordinates are
    // truncated to whole pixels.
    final int id = event.getPointerId(event.getActionIndex());
    final int x = (int)event.getX(event.getActionIndex());
    final int y = (int)event.getY(event.getActionIndex());

    ANDROID_LOG.log("MotionEventAction: " +MotionEvent.actionToString(event.getAction())+" action: "+event.getAction()+" maskedAction: "+event.getActionMasked());
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        jniOnTouchDown(id, x, y);
        break;
      case MotionEvent.ACTION_MOVE:
        // A move event carries every active pointer, so each one is reported, not only the pointer
        // at the action index.
        for (int i = 0; i < event.getPointerCount(); i++) {
          jniOnTouchMove(event.getPointerId(i), (int) event.getX(i), (int) event.getY(i));
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        jniOnTouchUp(id, x, y);
        break;
      case MotionEvent.ACTION_CANCEL:
        jniOnTouchCancel(id, x, y);
        break;
    }

    // Every touch event is reported as handled, including masked actions that are not listed
    // above.
    return true;
  }

  /**
   * Decodes the bytes as UTF-8 and appends them to the output box on the UI thread, so it may be
   * called from any thread. A decoding failure is only logged.
   */
  public void printMessage(final byte[] msgBuf) {
    runOnUiThread(new Runnable() {
      public void run() {
        String msg;
        try {
          msg = new String(msgBuf, "UTF8");
        } catch (UnsupportedEncodingException e) {
          ANDROID_LOG.log(e.toString());
          return;
        }

        EditText tv = getOutputBox();
        if (tv != null) {
          tv.append(msg);

          if (tv.getLayout() != null) {
            // Scrolls so the last line sits at the bottom. For example, text 900 px tall in a 600
            // px box scrolls to 300, and text shorter than the box scrolls to 0.
            int scrollAmount = tv.getLayout().getLineTop(tv.getLineCount()) - tv.getHeight();
            if (scrollAmount > 0) {
              tv.scrollTo(0, scrollAmount);
            } else {
              tv.scrollTo(0, 0);
            }
          }
        }
      }
    });
  }

  public void showSoftKeyboard() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ALSurfaceView surfaceView = getSurfaceView();
        if (surfaceView == null) {
          return;
        }

        // Both focus requests must succeed before the keyboard is requested. The second request is
        // only tried if the first succeeds.
        if (!surfaceView.requestFocus() || !surfaceView.requestFocusFromTouch()) {
          ANDROID_LOG.log("requestFocus failure");
          return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, for example through
        // hideSoftKeyboard.
        if (imm.showSoftInput(surfaceView, InputMethodManager.SHOW_FORCED)) {
          ANDROID_LOG.log("showSoftInput success");
        } else {
          ANDROID_LOG.log("showSoftInput failure");
        }
      }
    });
  }

  public void hideSoftKeyboard() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ALSurfaceView surfaceView = getSurfaceView();
        if (surfaceView == null) {
          return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the surface view's window token to close whatever keyboard is showing for that
        // window.
        if (imm.hideSoftInputFromWindow(surfaceView.getWindowToken(), 0)) {
          ANDROID_LOG.log("hideSoftInputFromWindow success");
        } else {
          ANDROID_LOG.log("hideSoftInputFromWindow failure");
        }
      }
    });
  }

  public void openBrowser(final String urlStr) {
    runOnUiThread(new Runnable() {
      public void run() {
        // The URI is parsed and launched on the UI thread with an ACTION_VIEW intent.
        Uri url = Uri.parse(urlStr);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
        startActivity(browserIntent);
      }
    });
  }

  public void playAd() {
    // Plays through the shared ad instance that onCreate initialised.
    vunglePub.playAd();
  }

  public void loginWithGoogle(String clientId, String redirectUrl, String redirectData) {
    ANDROID_LOG.log("Starting Google login flow...");
    // The parameters are saved before the work is posted, so they are set by the time onConnected
    // and sendAuthCodeToServer read them.
    m_googleApiClientId = clientId;
    m_googleLoginRedirectUrl = redirectUrl;
    m_googleLoginRedirectData = redirectData;
    runOnUiThread(new Runnable() {
      public void run() {
        // The availability check only shows a dialog or a toast; the connection attempt goes ahead
        // either way.
        checkPlayServices();
        accessGooglePlusService();
      }
    });
  }

  public void payWithGoogle(final String sku, final String publicKey,
                            final String redirectUrl, final String redirectData) {
    ANDROID_LOG.log("Starting Google purchase flow...");
    // A new helper is built for each purchase with the given public key. The purchase is launched
    // only after its setup reports success.
    mPurchaseHelper = new InAppPurchaseHelper(this, publicKey);
    mPurchaseHelper.startSetup(new InAppPurchaseHelper.OnSetupFinishedListener() {
      @Override
      public void onCompleted() {
        ANDROID_LOG.log("InAppPurchaseHelper finished successfully");
        mPurchaseHelper.launchPurchaseFlow(
            NativeActivity.this, sku, "inapp", REQUEST_RESOLVE_IN_APP_PURCHASE,
            new InAppPurchaseListener(mPurchaseHelper, redirectUrl, redirectData), "");
      }

      @Override
      public void onFailed(String message) {
        ANDROID_LOG.log("InAppPurchaseHelper setup failed: " + message);
        sendPaymentErrorToServer(redirectUrl, redirectData, message);
        mPurchaseHelper.dispose();
      }
    });
  }
  
  /**
   * Posts state and error as a form-encoded body. For example, state "a b" and error "x&y" become
   * state=a+b&error=x%26y. If encoding fails, the failure is logged and nothing is sent.
   */
  private void sendPaymentErrorToServer(final String redirectUrl, final String redirectData,
                                        String error) {
    try {
      asyncPostHttpsReqToServer(redirectUrl,
          String.format("state=%s&error=%s",
          URLEncoder.encode(redirectData, "UTF-8"), URLEncoder.encode(error, "UTF-8")));
    } catch (Exception f) {
      ANDROID_LOG.log("URLEncoder Exception: " + f.toString());
    }
  }

  public void restoreGooglePayment(final String sku, final String publicKey,
                                   final String redirectUrl, final String redirectData) {
    ANDROID_LOG.log("Starting Google purchase flow...");
    mPurchaseHelper = new InAppPurchaseHelper(this, publicKey);
    mPurchaseHelper.startSetup(new InAppPurchaseHelper.OnSetupFinishedListener() {
      @Override
      public void onCompleted() {
        ANDROID_LOG.log("InAppPurchaseHelper finished successfully");
        try {
          Inventory inv = new Inventory();
          // A return of 0 means the query succeeded; any other value is reported as a failure and
          // the inventory is not read.
          int purchaseQueryResult = mPurchaseHelper.queryPurchases(inv, "inapp");
          if (purchaseQueryResult != 0) {
            ANDROID_LOG.log("Could not query purchases: " + purchaseQueryResult);
            sendPaymentErrorToServer(redirectUrl, redirectData, "Failed to query purchases");
          } else {
            if (inv.hasPurchase(sku)) {
              Purchase purchase = inv.getPurchase(sku);
              ANDROID_LOG.log("Purchase restored: " + purchase.toString());
              try {
                // The body carries the state, the raw purchase JSON and its signature, each
                // URL-encoded, in the same form the purchase listener posts.
                asyncPostHttpsReqToServer(redirectUrl, String.format("state=%s&purchase=%s&signature=%s",
                    URLEncoder.encode(redirectData, "UTF-8"),
                    URLEncoder.encode(purchase.getOriginalJson(), "UTF-8"),
                    URLEncoder.encode(purchase.getSignature(), "UTF-8")));
              } catch (Exception f) {
                ANDROID_LOG.log("URLEncoder Exception: " + f.toString());
              }
            } else {
              ANDROID_LOG.log("Did not find purchase for sku " + sku);
              sendPaymentErrorToServer(redirectUrl, redirectData, "No purchase found");
            }
            mPurchaseHelper.dispose();
          }
        } catch (Exception e) {
          // Any exception during the query or lookup is reported to the server as an error
          // message.
          ANDROID_LOG.log("Exception: " + e.toString());
          String msg = "Exception occured while restoring purchase: " + e.toString();
          sendPaymentErrorToServer(redirectUrl, redirectData, msg);
        }
      }

      @Override
      public void onFailed(String message) {
        ANDROID_LOG.log("InAppPurchaseHelper setup failed: " + message);
        sendPaymentErrorToServer(
            redirectUrl, redirectData, "InAppPurchaseHelper setup failed: " + message);
        mPurchaseHelper.dispose();
      }
    });
  }  

  /**
   * Posts the outcome of one purchase flow to its redirect URL and disposes its helper in both
   * outcomes. It holds its own helper reference, so a later payWithGoogle that replaces the outer
   * field does not change which helper this listener disposes.
   */
  class InAppPurchaseListener implements InAppPurchaseHelper.OnPurchaseFinishedListener {
    private InAppPurchaseHelper mPurchaseHelper;
    private final String mRedirectUrl;
    private final String mRedirectData;

    public InAppPurchaseListener(InAppPurchaseHelper purchaseHelper,
                                 String redirectUrl, String redirectData) {
      mPurchaseHelper = purchaseHelper;
      mRedirectUrl = redirectUrl;
      mRedirectData = redirectData;
    }

    @Override
    public void onCompleted(Purchase info) {
      ANDROID_LOG.log("InAppPurchase flow finished successfully: " + info.toString());
      try {
        asyncPostHttpsReqToServer(mRedirectUrl, String.format("state=%s&purchase=%s&signature=%s",
            URLEncoder.encode(mRedirectData, "UTF-8"),
            URLEncoder.encode(info.getOriginalJson(), "UTF-8"),
            URLEncoder.encode(info.getSignature(), "UTF-8")));
      } catch (Exception e) {
        ANDROID_LOG.log("URLEncoder Exception: " + e.toString());
      }
      mPurchaseHelper.dispose();
    }

    @Override
    public void onFailed(String message) {
      ANDROID_LOG.log("InAppPurchase flow failed: " + message);
      sendPaymentErrorToServer(mRedirectUrl, mRedirectData, message);
      mPurchaseHelper.dispose();
    }
  }

  private void checkPlayServices() {
    // Only reports problems: a recoverable status gets the platform error dialog and anything else
    // gets a toast. Nothing here stops the caller.
    int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    if (statusCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
        GooglePlayServicesUtil.getErrorDialog(statusCode, this, 0).show();
      } else {
        showToast("You need to update your Google Play Services");
      }
    }
  }

  public void accessGooglePlusService() {
    // A non-null client means a flow is already running, so repeated login calls during connection
    // are ignored.
    if (googleApiClient != null) {
      ANDROID_LOG.log("GoogleApiClient connection flow is already ongoing");
    } else {
      // The client requests the Plus API with profile scope and reports back to this activity's
      // onConnected and onConnectionFailed.
      googleApiClient = new GoogleApiClient.Builder(this)
        .addApi(Plus.API)
        .addScope(Plus.SCOPE_PLUS_PROFILE)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
      googleApiClient.connect();
    }
  }

  private void openGooglePlayPage(String plusPlayStoreLink) {
    // Opens a store link with ACTION_VIEW. If no app can handle it, a toast is shown instead of
    // throwing.
    Uri uri = Uri.parse(plusPlayStoreLink);
    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
    try {
      startActivity(myAppLinkToMarket);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onConnected(Bundle connectionHint) {
    ANDROID_LOG.log("GoogleApiClient onConnected()");
    // On a successful connection, the auth code is fetched off the UI thread, because token
    // retrieval blocks.
    asyncRetrieveOneTimeAuthCode(m_googleApiClientId);
  }

  @Override
  public void onConnectionSuspended(int cause) {
    // Only logged; the client is left as it is.
    ANDROID_LOG.log("GoogleApiClient onConnectionSuspended("+cause+")");
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {
    ANDROID_LOG.log("GoogleApiClient onConnectionFailed("+result.getErrorCode()+")");
    // Could not connect to Google Play Services. Resolve the issue.
    if (result.hasResolution()) {
      try {
        ANDROID_LOG.log("GoogleApiClient resolving the issue");
        // The result of the resolution comes back through onActivityResult with
        // REQUEST_RESOLVE_API_CLIENT_ERROR.
        result.startResolutionForResult(this, REQUEST_RESOLVE_API_CLIENT_ERROR);
      } catch (IntentSender.SendIntentException e) {
        // There was an error with the resolution intent. Try again.
        ANDROID_LOG.log("GoogleApiClient exception while resolving, connection again...");
        googleApiClient.connect();
      }
    } else {
      // The issue has no resolution; give up on this connection attempt.
      ANDROID_LOG.log("GoogleApiClient issue cannot be resolved, showing error dialog");
      showToast("GoogleApiClient connection failure: " + result.getErrorCode());
      googleApiClient = null;
    }
  }

  /**
   * Fetches the code on a worker thread. If a code was obtained, onPostExecute starts a second
   * task to post it; a null code ends the flow with only a log entry.
   */
  private class RetrieveAuthTokenTask extends AsyncTask<String, Integer, String> {
    @Override
    protected String doInBackground(String... clientIds) {
      return retrieveOneTimeAuthCode(clientIds[0]);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(String authCode) {
      if (authCode != null) {
        asyncSendAuthCodeToServer(authCode);
      } else {
        ANDROID_LOG.log("Could not get auth code");
      }
    }
  }

  private void asyncRetrieveOneTimeAuthCode(String clientId) {
    new RetrieveAuthTokenTask().execute(clientId);
  }

  /**
   * Blocking; runs on the RetrieveAuthTokenTask worker thread. It requests a token for the
   * connected account with the email-read scope. It returns null after IO, recoverable-auth and
   * auth failures; other exceptions are rethrown as RuntimeException.
   */
  private String retrieveOneTimeAuthCode(String clientId) {
    String code = null;
    try {
      String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.profile.emails.read";
      // Reads the account name from the still-connected client, so the disconnect must come after
      // this call.
      code = GoogleAuthUtil.getToken(this, Plus.AccountApi.getAccountName(googleApiClient), SCOPE);
      // clearToken drops the token from the local cache, so a later login fetches a new one. The
      // string already returned is still sent to the server.
      GoogleAuthUtil.clearToken(this, code);
      googleApiClient.disconnect();
      googleApiClient = null;
    } catch (final IOException transientEx) {
      // Network or server error; the client is dropped and no retry is made here.
      ANDROID_LOG.log("retrieveOneTimeAuthCode IOException: " + transientEx.toString());
      googleApiClient.disconnect();
      googleApiClient = null;
    } catch (final UserRecoverableAuthException e) {
      ANDROID_LOG.log("retrieveOneTimeAuthCode UserRecoverableAuthException: "+e.toString());
      // The user must grant consent. The client stays set, and the returned intent is launched on
      // the UI thread. onActivityResult then retries or ends the flow under
      // REQUEST_RESOLVE_AUTH_CODE_ERROR.
      final Intent intent = e.getIntent();
      runOnUiThread(new Runnable() {
        public void run() {
          startActivityForResult(intent, REQUEST_RESOLVE_AUTH_CODE_ERROR);
        }
      });
    } catch (GoogleAuthException authEx) {
      ANDROID_LOG.log("retrieveOneTimeAuthCode GoogleAuthException: "+authEx.toString());
      // Failure. The call is not expected to ever succeed so it should not be
      // retried.
      googleApiClient.disconnect();
      googleApiClient = null;
    } catch (Exception e) {
      ANDROID_LOG.log("retrieveOneTimeAuthCode Exception: " + e.toString());
      googleApiClient.disconnect();
      googleApiClient = null;
      // Any other exception ends the flow and is rethrown, which fails the background task.
      throw new RuntimeException(e);
    }
    return code;
  }

  /**
   * Posts the code on a worker thread; the returned 0 is not used.
   */
  private class SendAuthTokenTask extends AsyncTask<String, Integer, Integer> {
    @Override
    protected Integer doInBackground(String... codes) {
      sendAuthCodeToServer(codes[0]);
      return 0;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Integer result) {
    }
  }

  // Posts the auth code to the login redirect URL in the background.
  private void asyncSendAuthCodeToServer(String code) {
    new SendAuthTokenTask().execute(code);
  }

  /**
   * Blocking post of state and access_token to the login redirect URL. For example, code "a/b c"
   * is sent as access_token=a%2Fb+c. The status or any exception is only logged.
   */
  private void sendAuthCodeToServer(String code) {
    ANDROID_LOG.log("Sending auth code to server ");
    try {
      int status = postHttpsReqToServer(m_googleLoginRedirectUrl, String.format(
            "state=%s&access_token=%s",
            URLEncoder.encode(m_googleLoginRedirectData, "UTF-8"),
            URLEncoder.encode(code, "UTF-8")));
      ANDROID_LOG.log("sendAuthCodeToServer: Server responded with status "+status);
    } catch (Exception e) {
      ANDROID_LOG.log("sendAuthCodeToServer Exception: "+e.toString());
    }
  }

  /**
   * Generic background POST. It takes the URL and the encoded body, and onPostExecute logs the
   * resulting status.
   */
  private class PostHttpsReqTask extends AsyncTask<String, Integer, Integer> {
    @Override
    protected Integer doInBackground(String... params) {
      // params[0] is the URL and params[1] is the encoded body.
      return postHttpsReqToServer(params[0], params[1]);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Integer result) {
      ANDROID_LOG.log("PostHttpsReqTask https post result: " + result);
    }
  }

  /**
   * Used both to turn the body into bytes and in the declared content type, so the two agree.
   */
  final String HTTPS_CHARSET = "UTF-8";

  /**
   * Fire-and-forget: the caller gets no status, which is only logged.
   */
  private void asyncPostHttpsReqToServer(String serverUrl, String data) {
    new PostHttpsReqTask().execute(serverUrl, data);
  }

  /**
   * Blocking form POST over HTTPS. It returns the HTTP status, or -1 if any step fails, including
   * a non-HTTPS URL whose connection can't be cast.
   */
  private int postHttpsReqToServer(String serverUrl, String data) {
    int rc = -1;
    HttpsURLConnection connection = null;
    try {
      connection = (HttpsURLConnection) new URL(serverUrl).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Accept-Charset", HTTPS_CHARSET);
      connection.setRequestProperty(
          "Content-Type", "application/x-www-form-urlencoded;charset="+HTTPS_CHARSET);
      OutputStream output = connection.getOutputStream();
      output.write(data.getBytes(HTTPS_CHARSET));
      output.close();
      // Reading the response code completes the exchange; the response body is not read.
      rc = connection.getResponseCode();
    } catch (Exception e) {
      ANDROID_LOG.log("postHttpsReqToServer Exception: " + e.toString());
    } finally {
      if (connection != null) {
        // Runs on success and on failure alike, releasing the connection.
        connection.disconnect();
      }
    }
    return rc;
  }

  private void asyncShowToast(final String message) {
    // Posts the toast to the UI thread for callers on other threads.
    runOnUiThread(new Runnable() {
      public void run() {
        showToast(message);
      }
    });
  }
  
  private void showToast(final String message) {
    // Uses the application context, so the toast holds no reference to this activity.
    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
  }

  public int getAppWidth() {
    // Size of the root layout in pixels, which is 0 before the first layout pass.
    View layout = findViewById(R.id.main);
    return layout.getWidth();
  }

  public int getAppHeight() {
    View layout = findViewById(R.id.main);
    return layout.getHeight();
  }

  public void triggerFinish() {
    // finish is posted to the UI thread; onDestroy then reports isFinishing as true to native
    // code.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ANDROID_LOG.log("Calling finish from UI thread");
        finish();
      }
    });
  }

  /*
   * Extract unicode character, taking dead keys into account
   * @param event the key event
   */
  private int extractUnicodeCharacterFromKeyEvent(KeyEvent event) {
    int unicodeChar = event.getUnicodeChar();
    // A key whose Unicode value carries the COMBINING_ACCENT bit is a dead key. The first one is
    // remembered in lastDeadKey and yields 0, so nothing is sent. The next key, dead or not, is
    // merged with it through getDeadChar, both without their flag bits, and lastDeadKey is reset.
    if ((unicodeChar & KeyCharacterMap.COMBINING_ACCENT) == KeyCharacterMap.COMBINING_ACCENT
        || lastDeadKey != 0) {
      if (lastDeadKey == 0) {
        lastDeadKey = unicodeChar;
        unicodeChar = 0;
      } else {
        KeyCharacterMap kcm = event.getKeyCharacterMap();
        // For example, an acute-accent dead key followed by e gives é. A pair with no composed
        // form gives 0, so nothing is sent and the dead key is dropped.
        unicodeChar = kcm.getDeadChar(lastDeadKey & KeyCharacterMap.COMBINING_ACCENT_MASK,
            unicodeChar & KeyCharacterMap.COMBINING_ACCENT_MASK);
        if (unicodeChar != 0) {
          unicodeChar &= KeyCharacterMap.COMBINING_ACCENT_MASK;
        }
        lastDeadKey = 0;
      }
    } else if (unicodeChar == 0 
        && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
      // Backspace character.
      unicodeChar = 8;
    }
    return unicodeChar;
  }

  private ALSurfaceView getSurfaceView() {
    // Each getter casts the result of the field-name lookup, returning null when the layout has no
    // such id.
    return (ALSurfaceView) findViewByFieldName("surface");
  }

  private EditText getInputBox() {
    return (EditText) findViewByFieldName("input");
  }

  private EditText getOutputBox() {
    return (EditText) findViewByFieldName("output");
  }

  private Button getEnterButton() {
    return (Button) findViewByFieldName("enter");
  }

  /**
   * Reads the named static int field by reflection and returns findViewById's result for it. A
   * missing or inaccessible field yields null.
   */
  private View findViewByFieldName(String fieldName) {
    try {
      Field field = R.id.class.getField(fieldName);
      final int id = field.getInt(null);
      return findViewById(id);
    } catch (NoSuchFieldException e) {
      return null;
    } catch (SecurityException e) {
      return null;
    } catch (IllegalAccessException e) {
      return null;
    } catch (IllegalArgumentException e) {
      return null;
    }

  }

  // Returns a unique installation id (guid), stored in the app's files directory.
  private String getGUID() {
    if (guid == null) {
      final File guidFile = new File(getApplicationContext().getFilesDir(), "INSTALLATION");
      try {
        // The first run writes a random UUID. The file is then read back in full, so an id written
        // in an earlier run is reused.
        if (!guidFile.exists()) {
          FileOutputStream out = new FileOutputStream(guidFile);
          String uuid = UUID.randomUUID().toString();
          out.write(uuid.getBytes());
          out.close();
        }
        RandomAccessFile f = new RandomAccessFile(guidFile, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        guid = new String(bytes);
      } catch (Exception ex) {
        // Any I/O failure is rethrown unchecked, which fails onCreate.
        throw new RuntimeException(ex);
      }
    }
    return guid;
  }

  /**
   * Native entry points, each called from the matching Java handler above on the thread that
   * handler runs on. The key methods return true when native code consumed the key.
   */
  private native void jniOnBackPressed();
  private native void jniOnChar(int unicodeChar);
  private native boolean jniOnKeyDown(int keyCode);
  private native boolean jniOnKeyUp(int keyCode);
  private native void jniOnCreate(
      String guid, String lang, String path, AssetManager assetManager, int widthPx,
      int heightPx, long lastUpdateTime);
  private native void jniOnDestroy(boolean isFinishing);
  private native void jniOnStart();
  private native void jniOnStop();
  private native void jniOnSurfaceCreate(Surface surface);
  private native void jniOnSurfaceChange(Surface surface, int format, int w, int h);
  private native void jniOnSurfaceDestroy(Surface surface);
  private native void jniOnTouchDown(int id, int x, int y);
  private native void jniOnTouchUp(int id, int x, int y);
  private native void jniOnTouchCancel(int id, int x, int y);
  private native void jniOnTouchMove(int id, int x, int y);
  private native void jniOnUserInput(String userInput);
}
