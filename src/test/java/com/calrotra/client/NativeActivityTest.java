/*
 * Checks through Robolectric that NativeActivity passes lifecycle, surface, key, touch and text
 * events on to the engine, and carries out the engine's requests. Every jni call shows up as a
 * line under tag jclient, so the tests compare log() with the expected calls, in order where order
 * matters. ShadowLog.reset() before the action drops the lines that launch itself logged.
 */
package com.calrotra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

public class NativeActivityTest extends AppTest {

  /** A key event with the Unicode value that a keyboard layout would give. */
  static class TypedKey extends KeyEvent {
    final int unicode;

    TypedKey(int code, int unicode) {
      super(ACTION_DOWN, code);
      this.unicode = unicode;
    }

    /**
     * Overriding the character lookup lets a test choose each key's character whatever the layout,
     * including a dead key flagged with KeyCharacterMap.COMBINING_ACCENT.
     */
    @Override
    public int getUnicodeChar() {
      return unicode;
    }
  }

  static void callEngine(NativeActivity activity, String name, String arg) throws Exception {
    // getDeclaredMethod finds a one-String method declared in NativeActivity itself, even a
    // private one, but not an inherited one; an exception thrown by the method comes back wrapped
    // in InvocationTargetException.
    Method method = NativeActivity.class.getDeclaredMethod(name, String.class);
    method.setAccessible(true);
    method.invoke(activity, arg);
  }

  // A new process: the installation id is cached in a static field.
  static void newProcess() throws Exception {
    Field guid = NativeActivity.class.getDeclaredField("guid");
    guid.setAccessible(true);
    // Clearing the static makes the next launch go back to the INSTALLATION file, which is how the
    // test shows the id survives a restart.
    guid.set(null, null);
  }

  @Test
  public void launchWritesInstallationIdOnceAndCallsJniOnCreate() throws Exception {
    newProcess();
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .getInternalMutablePackageInfo("com.calrotra.client").lastUpdateTime = 12_345_678L;
    NativeActivity activity = launch();
    String id = new String(Files.readAllBytes(new File(activity.getFilesDir(), "INSTALLATION").toPath()));
    String files = activity.getFilesDir().toString();
    int w = activity.getResources().getDisplayMetrics().widthPixels;
    int h = activity.getResources().getDisplayMetrics().heightPixels;
    // The width and height come from the display metrics, in pixels.
    assertTrue(log().contains("jniOnCreate(" + id + ", NOT" + files + ", " + files + ", assets, "
        + w + ", " + h + ", 12345)"));
    // 36 characters is the length of a UUID's text form.
    assertEquals(36, id.length());
    assertTrue(activity.findViewById(R.id.main) != null);
    assertTrue((activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

    newProcess();
    ShadowLog.reset();
    launch();
    // The third jclient line of the new launch must carry the id read back from the file,
    // unchanged.
    assertTrue(log().get(2).startsWith("jniOnCreate(" + id + ","));
  }

  @Test
  public void surfaceAndLifecycleReachTheEngineAndAdSdk() {
    NativeActivity activity = launch();
    ShadowSurfaceView.FakeSurfaceHolder holder =
        shadowOf((SurfaceView) activity.findViewById(R.id.surface)).getFakeSurfaceHolder();
    ShadowLog.reset();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      // The test calls surfaceCreated on every registered callback itself, as the system would
      // when the surface appears.
      callback.surfaceCreated(holder);
    }
    holder.emitSurfaceChanged(1, 300, 200);
    controller.pause().stop();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceDestroyed(holder);
    }
    controller.destroy();
    // No jniOnPause is expected: the pause shows only in the VunglePub log, checked below.
    assertEquals(Arrays.asList("jniOnSurfaceCreate(null)", "jniOnStart()",
        "jniOnSurfaceChange(null, 1, 300, 200)", "jniOnStop()", "jniOnSurfaceDestroy(null)",
        "jniOnDestroy(false)"), log());
    assertEquals("onPause()", ShadowLog.getLogsForTag("VunglePub").get(0).msg);
  }

  @Test
  public void enterSendsTypedLineAndEngineOutputShows() {
    NativeActivity activity = launch();
    EditText input = activity.findViewById(R.id.input);
    input.setText("look north");
    // performClick runs the click listener at once, on this thread, so no looper idling is needed
    // before the asserts.
    activity.findViewById(R.id.enter).performClick();
    assertTrue(log().contains("jniOnUserInput(look north)"));
    assertEquals("", input.getText().toString());
    assertEquals("look north\n", ((EditText) activity.findViewById(R.id.output)).getText().toString());
  }

  @Test
  public void blankInputIsNotSentAndStays() {
    NativeActivity activity = launch();
    EditText input = activity.findViewById(R.id.input);
    input.setText("   ");
    activity.findViewById(R.id.enter).performClick();
    // Whitespace-only text counts as blank: nothing is sent, and the input keeps its spaces.
    assertFalse(log().toString().contains("jniOnUserInput"));
    assertEquals("   ", input.getText().toString());
  }

  @Test
  public void printMessageFromAnyThreadAppendsUtf8AndScrollsToNewestLine() throws Exception {
    NativeActivity activity = launch();
    // printMessage is called 40 times off the main thread, and the idle after join runs its posts
    // to the main looper in order.
    Thread engine = new Thread(() -> {
      for (int i = 0; i < 40; i++) {
        // Accented and symbol characters check that the bytes are decoded as UTF-8.
        activity.printMessage(("línea " + i + " ✓\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
      }
    });
    engine.start();
    engine.join();
    shadowOf(Looper.getMainLooper()).idle();
    EditText output = activity.findViewById(R.id.output);
    assertTrue(output.getText().toString().endsWith("línea 39 ✓\n"));
    // The top of the line after the last one, minus the view height, is the scroll that puts the
    // newest line at the bottom; with 40 lines this exceeds the height, so scrollY is above 0.
    assertEquals(output.getLayout().getLineTop(output.getLineCount()) - output.getHeight(),
        output.getScrollY());
    assertTrue(output.getScrollY() > 0);
  }

  @Test
  public void keysReachTheEngine() {
    NativeActivity activity = launch();
    ShadowLog.reset();
    assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
    // onKeyDown returns false, so the key is not consumed; for A, the character 97 is sent before
    // the key code 29.
    assertEquals(Arrays.asList("jniOnChar(97)", "jniOnKeyDown(29)", "jniOnKeyUp(29)"), log());
  }

  @Test
  public void deadKeyMergesWithNextKeyAndDelSendsBackspace() {
    NativeActivity activity = launch();
    ShadowLog.reset();
    activity.onKeyDown(KeyEvent.KEYCODE_GRAVE,
        new TypedKey(KeyEvent.KEYCODE_GRAVE, KeyCharacterMap.COMBINING_ACCENT | '`'));
    activity.onKeyDown(KeyEvent.KEYCODE_E, new TypedKey(KeyEvent.KEYCODE_E, 'e'));
    activity.onKeyDown(KeyEvent.KEYCODE_E, new TypedKey(KeyEvent.KEYCODE_E, 'e'));
    activity.onKeyDown(KeyEvent.KEYCODE_DEL, new TypedKey(KeyEvent.KEYCODE_DEL, 0));
    // Trace: the grave key sends only its code 68 and is held; the next E merges with it into 232
    // (è) before its code 33; the second E sends a plain 101; DEL sends the character 8 before its
    // code 67.
    assertEquals(Arrays.asList("jniOnKeyDown(68)", "jniOnChar(232)", "jniOnKeyDown(33)",
        "jniOnChar(101)", "jniOnKeyDown(33)", "jniOnChar(8)", "jniOnKeyDown(67)"), log());
  }

  @Test
  public void touchSendsEachPointerInWholePixels() {
    NativeActivity activity = launch();
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
    for (int i = 0; i < 2; i++) {
      props[i] = new MotionEvent.PointerProperties();
      // Pointer ids 5 and 6 sit at 10.7, 20.2 and 11.7, 21.2, which reach the engine cut down to
      // 10, 20 and 11, 21.
      props[i].id = 5 + i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = 10.7f + i;
      coords[i].y = 20.2f + i;
    }
    ShadowLog.reset();
    // 0x100 puts pointer index 1 into the action, so POINTER_DOWN and POINTER_UP refer to id 6;
    // MOVE reports both pointers, while UP and CANCEL report only the first.
    int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 0x100,
        MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 0x100, MotionEvent.ACTION_UP,
        MotionEvent.ACTION_CANCEL};
    for (int action : actions) {
      activity.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
    assertEquals(Arrays.asList("jniOnTouchDown(5, 10, 20)", "jniOnTouchDown(6, 11, 21)",
        "jniOnTouchMove(5, 10, 20)", "jniOnTouchMove(6, 11, 21)", "jniOnTouchUp(6, 11, 21)",
        "jniOnTouchUp(5, 10, 20)", "jniOnTouchCancel(5, 10, 20)"), log().stream()
        .filter(line -> line.startsWith("jni")).collect(java.util.stream.Collectors.toList()));
  }

  @Test
  public void backGoesToTheEngineAndDoesNotFinish() {
    NativeActivity activity = launch();
    activity.onBackPressed();
    // The back press goes to the engine in place of the Activity default, which would finish.
    assertTrue(log().contains("jniOnBackPressed()"));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void softKeyboardShowsOnSurfaceAndHides() {
    NativeActivity activity = launch();
    InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
    activity.showSoftKeyboard();
    // showSoftKeyboard focuses the surface view as well as showing the input method.
    assertTrue(activity.findViewById(R.id.surface).hasFocus());
    assertTrue(shadowOf(imm).isSoftInputVisible());
    activity.hideSoftKeyboard();
    assertFalse(shadowOf(imm).isSoftInputVisible());
  }

  @Test
  public void browserAndStorePageOpenTheirLinks() throws Exception {
    NativeActivity activity = launch();
    activity.openBrowser("https://localhost/news");
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("https://localhost/news", started.getDataString());

    callEngine(activity, "openGooglePlayPage", "market://details?id=com.calrotra.client");
    assertEquals("market://details?id=com.calrotra.client",
        shadowOf(activity).getNextStartedActivity().getDataString());
    // checkActivities(true) makes startActivity throw ActivityNotFoundException when no activity
    // matches the intent, and the app answers that with this toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    callEngine(activity, "openGooglePlayPage", "market://details?id=com.calrotra.client");
    // The leading space is part of the expected text.
    assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void playAdPlaysForTheLaunchAppId() {
    launch().playAd();
    // The ad calls log under the VunglePub tag, not jclient.
    assertTrue(ShadowLog.getLogsForTag("VunglePub").stream()
        .anyMatch(item -> item.msg.equals("playing ad for app id YOUR_VUNGLE_APP_ID")));
  }

  @Test
  public void appSizeIsTheMainLayoutSize() {
    NativeActivity activity = launch();
    View main = activity.findViewById(R.id.main);
    // Checked first, so the equalities below cannot pass with both sizes zero from a view that was
    // never laid out.
    assertTrue(activity.getAppWidth() > 0);
    assertEquals(main.getWidth(), activity.getAppWidth());
    assertEquals(main.getHeight(), activity.getAppHeight());
  }

  @Test
  public void triggerFinishFromAnyThreadFinishes() throws Exception {
    NativeActivity activity = launch();
    // Called off the main thread; finishing shows only after the idle runs what was posted.
    Thread engine = new Thread(activity::triggerFinish);
    engine.start();
    engine.join();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void asyncShowToastShowsTheMessage() throws Exception {
    NativeActivity activity = launch();
    callEngine(activity, "asyncShowToast", "Saved");
    // The idle runs whatever the call posted before the toast is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());
  }
}
