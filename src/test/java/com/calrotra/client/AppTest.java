/*
 * Base class for the Robolectric tests. launch builds and resumes NativeActivity, log() gathers
 * messages under tag jclient, and startServer runs a local HTTPS server that the app's
 * HttpsURLConnection trusts. The app's background work posts its results to the main looper, which
 * Robolectric runs only when asked. So awaitLog and awaitPost idle the looper in a loop, waiting
 * 25 ms between tries, for up to 200 tries, about five seconds.
 */
package com.calrotra.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Launches NativeActivity as Android would and plays the game's server on localhost. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  ActivityController<NativeActivity> controller;

  NativeActivity launch() {
    // setup() runs create, start, postCreate, resume and visible; the idle then runs whatever
    // those steps posted to the main thread.
    controller = Robolectric.buildActivity(NativeActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  /** What reached the engine stand-in, and what the app logged, under tag jclient. */
  static List<String> log() {
    List<String> lines = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jclient")) {
      lines.add(item.msg);
    }
    return lines;
  }

  static void awaitLog(String line) throws InterruptedException {
    // Stops early once the line appears; on timeout it returns without failing, leaving the test's
    // next assert to fail.
    for (int i = 0; i < 200 && !log().contains(line); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(25);
    }
    // A last idle lets callbacks posted right after the logged line run before the test checks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static MockWebServer startServer() throws IOException {
    HeldCertificate certificate =
        new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    // Sets the process-wide default, so every HttpsURLConnection opened afterward trusts only this
    // certificate; each startServer call replaces it with its own.
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
        .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    MockWebServer server = new MockWebServer();
    server.useHttps(
        new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(),
        false);
    ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse());
    server.start();
    return server;
  }

  /** The body of the next HTTPS post, idling the main looper for the app's AsyncTasks. */
  static String awaitPost(MockWebServer server) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      // Each try idles the looper and then waits up to 25 ms for a request.
      RecordedRequest request = server.takeRequest(25, TimeUnit.MILLISECONDS);
      if (request != null) {
        return request.getBody().readUtf8();
      }
    }
    throw new AssertionError("nothing was posted");
  }
}
