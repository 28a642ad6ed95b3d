package com.zalberio.pavview;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: plays the host's part (a WebView package, a TV or a phone) and the web page's
 * part (calls to PavViewNative, window events read back) for the tests and RunApp.
 */
public final class WebPage {
    /** Keeps every script the bridge evaluates, so every window event can be read. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
    private static final Pattern EVENT =
            Pattern.compile("window\\.Capacitor\\.triggerEvent\\(\"([^\"]*)\", \"window\"(?:, (.*))?\\)", Pattern.DOTALL);

    private WebPage() {
    }

    /** Launches MainActivity as Android does, on a TV (leanback feature) or a phone. */
    static ActivityController<MainActivity> launch(boolean tv) {
        SCRIPTS.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "124.0.6367.54";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, tv);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Calls a PavViewNative method on a background thread, as a WebView does. */
    static void call(MainActivity activity, String method, String... args) throws Exception {
        Object bridge = ((ShadowWebView) Shadow.extract(activity.getBridge().getWebView()))
                .getJavascriptInterface("PavViewNative");
        Method target = Arrays.stream(bridge.getClass().getMethods())
                .filter(m -> m.getName().equals(method)).findFirst().orElseThrow();
        target.setAccessible(true);
        // An argument left out arrives as an empty string.
        Object[] values = Arrays.copyOf(args, target.getParameterCount(), Object[].class);
        Arrays.fill(values, Math.min(args.length, values.length), values.length, "");
        Throwable[] failure = new Throwable[1];
        Thread javaBridge = new Thread(() -> {
            try {
                target.invoke(bridge, values);
            } catch (Throwable e) {
                failure[0] = e;
            }
        }, "JavaBridge");
        javaBridge.start();
        javaBridge.join();
        if (failure[0] != null) throw new AssertionError(failure[0]);
        idle(40);
    }

    /** Sends a key down and up, as a remote does; true when the key-down was consumed. */
    static boolean press(MainActivity activity, int keyCode) throws InterruptedException {
        boolean consumed = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(40);
        return consumed;
    }

    /** Lets the main looper, and with it Robolectric's clock, run for about ms. */
    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
    }

    /** Idles until the condition holds; false after 10 s of real time. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(20);
        }
        return true;
    }

    /** Every window event that reached the page, as {name, data}; data is "" when none. */
    static List<String[]> events() {
        List<String[]> events = new ArrayList<>();
        for (String script : SCRIPTS) {
            Matcher m = EVENT.matcher(script);
            if (m.matches()) events.add(new String[] {m.group(1), m.group(2) == null ? "" : m.group(2)});
        }
        return events;
    }

    /** The data of each event of that name, in order. */
    static List<String> data(String name) {
        List<String> data = new ArrayList<>();
        for (String[] event : events()) {
            if (event[0].equals(name)) data.add(event[1]);
        }
        return data;
    }
}
