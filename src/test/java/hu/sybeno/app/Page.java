package hu.sybeno.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import hu.sybeno.app.stubs.PasskeyProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Plays the web page: starts MainActivity as the launcher does, posts the messages that
 * Capacitor's native-bridge.js posts, and collects what the bridge sends back to the page and
 * each activity that the app starts.
 */
class Page {

    final MainActivity activity;
    final List<String> output = new ArrayList<>();
    private final WebView webView;
    private final MessageHandler handler;
    private final Consumer<String> printer;
    private String lastJs;
    private int callbackId;
    /** Where the output of the latest post starts. */
    private int mark;

    Page(Consumer<String> printer) {
        this.printer = printer;
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        PasskeyProvider.install(RuntimeEnvironment.getApplication());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        webView = activity.getBridge().getWebView();
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    Page() {
        this(line -> {});
    }

    /** Posts one message as native-bridge.js does. */
    void post(String json) {
        mark = output.size();
        handler.postMessage(json);
    }

    /** Posts a call to a plugin method and returns the bridge's reply to it. */
    String call(String pluginId, String methodName, String options) {
        String id = "t" + ++callbackId;
        post("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\""
            + methodName + "\",\"options\":" + options + "}");
        return await(out -> out.contains("\"callbackId\":\"" + id + "\""), 10_000);
    }

    /** Runs the app until an output since the latest post matches, or fails after the given time. */
    String await(Predicate<String> match, long millis) {
        int seen = mark;
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            for (; seen < output.size(); seen++) {
                if (match.test(output.get(seen))) return output.get(seen);
            }
        }
        throw new AssertionError("no such output; got " + output);
    }

    /** Runs the app for the given real time, keeping its clock in step. */
    void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) pump();
    }

    /**
     * Runs the main looper's next due task, or lets 10 ms pass, then records a new evaluated
     * script or started activity. Capacitor's plugin thread runs in real time meanwhile.
     */
    private void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        if (looper.isIdle()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        } else {
            looper.runOneTask();
        }
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js != null && js != lastJs) {
            lastJs = js;
            record(js);
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            record("startActivity " + started.getAction() + " data=" + started.getData()
                + " type=" + started.getType() + " flags=0x" + Integer.toHexString(started.getFlags()));
        }
    }

    private void record(String line) {
        output.add(line);
        printer.accept(line);
    }
}
