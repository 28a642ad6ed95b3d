/*
 * Hosts a Capacitor web app and exposes a JavaScript object named PavViewNative that page scripts
 * use to exit the app, start a self-update, and place up to four native ExoPlayer video surfaces
 * over the page. The page sends a JSON layout of slots. The activity converts each CSS-pixel
 * rectangle to device pixels, wraps the WebView once in a container with a transparent player
 * layer above it, and creates or reuses a PlayerView and player for each slot. Player state
 * changes go back to the page as window events. On TV devices, D-pad, select and back keys become
 * remote-action window events, and back presses on any device are routed to the page.
 */
package com.zalberio.pavview;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.BridgeActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * Registered once; the null check in installBackButtonInterceptor prevents a duplicate
     * callback.
     */
    private OnBackPressedCallback pavViewBackCallback;
    /**
     * Created on first install and reused, so every re-registration exposes the same instance.
     */
    private NativeBridge nativeBridge;
    /**
     * Null until installNativePlayerLayer wraps the WebView; while it is null,
     * ensureNativePlayerSlot returns null, so no slot or player can exist without the layer.
     */
    private FrameLayout nativePlayerLayer;
    /**
     * Keyed by slot number, which syncNativePlayers limits to 1 to 4; entries are created on
     * demand and dropped only by releaseNativePlayers.
     */
    private final Map<Integer, NativePlayerSlot> nativePlayerSlots = new HashMap<>();

    /**
     * Per-slot state: syncNativePlayerSlot compares currentUrl and currentCookie with the incoming
     * values to decide whether media must be reloaded, and resets firstFrameRendered and lastError
     * on each reload.
     */
    private static final class NativePlayerSlot {
        final int slotNumber;
        final PlayerView playerView;
        ExoPlayer player;
        String currentUrl = "";
        String currentCookie = "";
        boolean firstFrameRendered = false;
        String lastError = "";

        NativePlayerSlot(int slotNumber, PlayerView playerView) {
            this.slotNumber = slotNumber;
            this.playerView = playerView;
        }
    }

    /**
     * Its methods are callable from page scripts as PavViewNative.name(...). WebView invokes them
     * off the UI thread, so each delegate that touches views or the activity either posts to the
     * UI thread or starts its own worker thread.
     */
    private final class NativeBridge {
        @JavascriptInterface
        public void exitApp() {
            requestExitApp();
        }

        @JavascriptInterface
        public void downloadAndInstallApk(String url) {
            MainActivity.this.downloadAndInstallApk(url);
        }

        @JavascriptInterface
        public void syncNativePlayers(String payloadJson) {
            MainActivity.this.syncNativePlayers(payloadJson);
        }

        @JavascriptInterface
        public void clearNativePlayers() {
            MainActivity.this.clearNativePlayers();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate builds the Capacitor bridge and its WebView, so it must run first for the
        // autofill and bridge setup below to find the WebView.
        super.onCreate(savedInstanceState);
        disableAutofillForWebView();
        installNativeBridge();
        installBackButtonInterceptor();
        applyImmersiveMode();
    }

    @Override
    public void onDestroy() {
        // Players are released before the superclass tears down the bridge and views.
        releaseNativePlayers();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the same NativeBridge instance again on every return to the foreground, and
        // re-announces the player layer if it already exists.
        installNativeBridge();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void applyImmersiveMode() {
        applyImmersiveMode(true);
    }

    /**
     * With allowWhileImeVisible false, the call does nothing while the soft keyboard is showing.
     * The no-argument overload passes true, so it hides the bars regardless. Content is laid out
     * edge to edge, and a swipe reveals the bars only temporarily.
     */
    private void applyImmersiveMode(boolean allowWhileImeVisible) {
        Window window = getWindow();
        if (window == null) {
            return;
        }

        View decorView = window.getDecorView();
        if (decorView == null) {
            return;
        }

        if (!allowWhileImeVisible) {
            WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(decorView);
            if (rootInsets != null && rootInsets.isVisible(WindowInsetsCompat.Type.ime())) {
                return;
            }
        }

        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
        if (controller == null) {
            return;
        }

        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
    }

    private void disableAutofillForWebView() {
        // The autofill API exists only from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        try {
            Window window = getWindow();
            View decorView = window != null ? window.getDecorView() : null;
            if (decorView != null) {
                // NO_EXCLUDE_DESCENDANTS removes the whole view subtree from autofill, not just
                // the view itself; calling setAutofillHints with no arguments clears any hints.
                decorView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }

            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null) {
                webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                webView.setAutofillHints();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * If the WebView is not created yet, the method retries every 100 ms through the decor view.
     * If the decor view is also null, no retry is scheduled and the bridge stays unregistered.
     */
    private void installNativeBridge() {
        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView == null) {
                View decorView = getWindow() != null ? getWindow().getDecorView() : null;
                if (decorView != null) decorView.postDelayed(MainActivity.this::installNativeBridge, 100);
                return;
            }

            if (nativeBridge == null) {
                nativeBridge = new NativeBridge();
            }
            webView.addJavascriptInterface(nativeBridge, "PavViewNative");
            // The event fires only when the player layer already exists; on first start the page
            // learns about the layer from installNativePlayerLayer instead.
            if (isProVariant()) {
                notifyNativePlayerLayerReady();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Wraps the WebView only once: an existing layer ends the call. A missing WebView leads to a
     * retry after 100 ms. A WebView without a ViewGroup parent leads to a retry on the next
     * UI-thread post.
     */
    private void installNativePlayerLayer() {
        if (!isProVariant()) {
            return;
        }

        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView == null || nativePlayerLayer != null) {
                if (webView == null) {
                    View decorView = getWindow() != null ? getWindow().getDecorView() : null;
                    if (decorView != null) decorView.postDelayed(MainActivity.this::installNativePlayerLayer, 100);
                }
                return;
            }

            ViewGroup parent = webView.getParent() instanceof ViewGroup ? (ViewGroup) webView.getParent() : null;
            if (parent == null) {
                webView.post(MainActivity.this::installNativePlayerLayer);
                return;
            }

            // Wrap the WebView in a container that also holds a transparent layer for native players.
            int index = parent.indexOfChild(webView);
            // Index and layout params are read before removal so the container takes the WebView's
            // exact place and size in the parent.
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            parent.removeView(webView);

            FrameLayout container = new FrameLayout(this);
            container.setLayoutParams(layoutParams);
            container.setClipChildren(false);
            container.setClipToPadding(false);
            container.setBackgroundColor(android.graphics.Color.TRANSPARENT);

            nativePlayerLayer = new FrameLayout(this);
            nativePlayerLayer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The player layer clips its children, so a player rectangle that extends past the
            // WebView's bounds is cut off; the outer container does not clip.
            nativePlayerLayer.setClipChildren(true);
            nativePlayerLayer.setClipToPadding(true);
            // A non-clickable, non-focusable layer does not consume touches or take focus, so
            // input falls through to the WebView underneath.
            nativePlayerLayer.setClickable(false);
            nativePlayerLayer.setFocusable(false);
            nativePlayerLayer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            nativePlayerLayer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            // Elevation 1 combined with bringToFront draws the layer above the WebView.
            nativePlayerLayer.setElevation(1f);

            container.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(nativePlayerLayer);

            parent.addView(container, index, layoutParams);
            nativePlayerLayer.bringToFront();

            webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Tells the page the layer now exists so it can send its slot layout.
            notifyNativePlayerLayerReady();
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing until the layer exists, so the page never receives a ready signal for a layer
     * it cannot use.
     */
    private void notifyNativePlayerLayerReady() {
        try {
            if (getBridge() != null && nativePlayerLayer != null) {
                getBridge().triggerWindowJSEvent("pavviewNativePlayerLayerReady");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the existing slot or builds a new one. A new PlayerView starts GONE, without a
     * player or on-screen controls, at 1x1 pixels; syncNativePlayerSlot then sets its real size
     * and position.
     */
    private NativePlayerSlot ensureNativePlayerSlot(int slotNumber) {
        NativePlayerSlot slot = nativePlayerSlots.get(slotNumber);
        if (slot != null) {
            return slot;
        }

        if (nativePlayerLayer == null) {
            return null;
        }

        PlayerView playerView = (PlayerView) LayoutInflater.from(this).inflate(R.layout.native_player_surface, nativePlayerLayer, false);
        playerView.setVisibility(View.GONE);
        playerView.setAlpha(1f);
        playerView.setShutterBackgroundColor(android.graphics.Color.TRANSPARENT);
        playerView.setKeepScreenOn(true);
        playerView.setUseController(false);
        playerView.setClickable(false);
        playerView.setFocusable(false);
        playerView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        nativePlayerLayer.addView(playerView, new FrameLayout.LayoutParams(1, 1));

        slot = new NativePlayerSlot(slotNumber, playerView);
        nativePlayerSlots.put(slotNumber, slot);
        return slot;
    }

    /**
     * The user agent falls back to the package name when it is blank. A non-empty cookie becomes a
     * default Cookie header on every HTTP request this factory makes. DefaultDataSource also
     * handles non-HTTP URI schemes and delegates HTTP and HTTPS to httpFactory.
     */
    private DataSource.Factory buildNativeDataSourceFactory(String url, String cookie, String userAgent) {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent((userAgent == null || userAgent.isEmpty()) ? getPackageName() : userAgent);

        Map<String, String> requestProperties = new HashMap<>();
        if (cookie != null && !cookie.isEmpty()) {
            requestProperties.put("Cookie", cookie);
        }
        httpFactory.setDefaultRequestProperties(requestProperties);

        return new DefaultDataSource.Factory(this, httpFactory);
    }

    /**
     * CookieManager holds the WebView's cookie store, so media requests carry the cookies the page
     * has for that URL. The result is trimmed and is "" when there is none or the lookup throws.
     */
    private String getCookieHeaderForUrl(String url) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager != null ? cookieManager.getCookie(url) : "";
            return cookie == null ? "" : cookie.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Expected payload: a devicePixelRatio plus a slots array whose items have slot, visible, url,
     * muted, userAgent, left, top, width and height. All work runs on the UI thread and first
     * creates the player layer if needed. JSON that fails to parse drops the whole update through
     * the catch.
     */
    private void syncNativePlayers(String payloadJson) {
        if (!isProVariant()) {
            return;
        }

        runOnUiThread(() -> {
            if (nativePlayerLayer == null) {
                installNativePlayerLayer();
                if (nativePlayerLayer == null) {
                    return;
                }
            }

            try {
                // A null payload is treated as an empty object; no slots are listed, so the loop
                // below hides every slot.
                JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
                double devicePixelRatio = payload.optDouble("devicePixelRatio", 1.0);
                JSONArray slots = payload.optJSONArray("slots");
                Set<Integer> seenSlots = new HashSet<>();

                if (slots != null) {
                    for (int slotIndex = 0; slotIndex < slots.length(); slotIndex++) {
                        JSONObject item = slots.optJSONObject(slotIndex);
                        if (item == null) continue;

                        int slotNumber = item.optInt("slot", 0);
                        // A missing slot key defaults to 0 and is rejected with everything outside
                        // 1 to 4. If the same slot number appears twice, both entries are applied
                        // in order and the last one wins.
                        if (slotNumber < 1 || slotNumber > 4) continue;
                        seenSlots.add(slotNumber);

                        boolean visible = item.optBoolean("visible", false);
                        String url = item.optString("url", "").trim();
                        boolean muted = item.optBoolean("muted", true);
                        String userAgent = item.optString("userAgent", "").trim();
                        // Page coordinates are CSS pixels; multiplying by devicePixelRatio gives
                        // the physical pixels used for margins. For example, left 10.4 at a ratio
                        // of 2.5 gives 26.
                        int left = (int) Math.round(item.optDouble("left", 0) * devicePixelRatio);
                        int top = (int) Math.round(item.optDouble("top", 0) * devicePixelRatio);
                        // A missing or zero size is clamped to 1 pixel; for example, width 0.1 at
                        // a ratio of 2 rounds to 0 and becomes 1.
                        int width = Math.max(1, (int) Math.round(item.optDouble("width", 0) * devicePixelRatio));
                        int height = Math.max(1, (int) Math.round(item.optDouble("height", 0) * devicePixelRatio));

                        syncNativePlayerSlot(slotNumber, visible, left, top, width, height, url, muted, userAgent);
                    }
                }

                // Every slot from 1 to 4 not named in this payload is hidden and paused, so an
                // empty slots array hides all players.
                for (int slotNumber = 1; slotNumber <= 4; slotNumber++) {
                    if (!seenSlots.contains(slotNumber)) {
                        hideNativePlayerSlot(slotNumber);
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * The layout is applied even when the slot ends up hidden, so the view already sits in the
     * right place when shown again. Hiding only pauses the player and keeps the loaded media;
     * showing the same URL with the same cookie later resumes without a reload.
     */
    private void syncNativePlayerSlot(int slotNumber, boolean visible, int left, int top, int width, int height, String url, boolean muted, String userAgent) {
        NativePlayerSlot slot = ensureNativePlayerSlot(slotNumber);
        if (slot == null) {
            return;
        }

        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) slot.playerView.getLayoutParams();
        layout.width = width;
        layout.height = height;
        layout.leftMargin = left;
        layout.topMargin = top;
        slot.playerView.setLayoutParams(layout);

        if (!visible || url.isEmpty()) {
            slot.playerView.setVisibility(View.GONE);
            if (slot.player != null) {
                slot.player.pause();
            }
            return;
        }

        slot.playerView.setVisibility(View.VISIBLE);
        // Bringing the view and then the layer to the front keeps the most recently synced visible
        // slot on top.
        slot.playerView.bringToFront();
        if (nativePlayerLayer != null) {
            nativePlayerLayer.bringToFront();
            nativePlayerLayer.requestLayout();
            nativePlayerLayer.invalidate();
        }

        // The player is built only on the first visible sync; a slot that is never shown never
        // allocates one.
        if (slot.player == null) {
            slot.player = new ExoPlayer.Builder(this).build();
            slot.playerView.setPlayer(slot.player);
            installNativePlayerListener(slot.slotNumber, slot.player);
        }

        String cookie = getCookieHeaderForUrl(url);
        // A changed cookie forces a reload even when the URL is unchanged, because the Cookie
        // header is fixed when the data source factory is built.
        if (!url.equals(slot.currentUrl) || !cookie.equals(slot.currentCookie)) {
            slot.firstFrameRendered = false;
            slot.lastError = "";
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(buildNativeDataSourceFactory(url, cookie, userAgent));
            slot.player.setMediaSource(mediaSourceFactory.createMediaSource(mediaItem));
            slot.player.prepare();
            slot.currentUrl = url;
            slot.currentCookie = cookie;
            notifyNativePlayerState(slot.slotNumber, "preparing", false, "");
        }
        // Volume and play-when-ready are applied on every sync, so muting can change without
        // reloading media.
        slot.player.setVolume(muted ? 0f : 1f);
        slot.player.setPlayWhenReady(true);
    }

    /**
     * Maps each playback state to a string event. ready is true only for "ready" and
     * "first-frame". Errors are reported as "CODE: message" when an error code name exists.
     */
    private void installNativePlayerListener(int slotNumber, ExoPlayer player) {
        if (player == null) return;
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    notifyNativePlayerState(slotNumber, "ready", true, "");
                } else if (playbackState == Player.STATE_BUFFERING) {
                    notifyNativePlayerState(slotNumber, "buffering", false, "");
                } else if (playbackState == Player.STATE_IDLE) {
                    notifyNativePlayerState(slotNumber, "idle", false, "");
                } else if (playbackState == Player.STATE_ENDED) {
                    notifyNativePlayerState(slotNumber, "ended", false, "");
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                notifyNativePlayerState(slotNumber, "first-frame", true, "");
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // String.valueOf turns a null message into the text "null".
                String message = String.valueOf(error != null ? error.getMessage() : "");
                String code = String.valueOf(error != null ? error.getErrorCodeName() : "");
                notifyNativePlayerState(slotNumber, "error", false, !code.isEmpty() ? code + ": " + message : message, code);
            }
        });
    }

    private void notifyNativePlayerState(int slotNumber, String state, boolean ready, String error) {
        notifyNativePlayerState(slotNumber, state, ready, error, "");
    }

    /**
     * Sends the pavviewNativePlayerState window event with a JSON object holding slot, state,
     * ready, error and code. Null strings become "", and JSONObject handles escaping.
     */
    private void notifyNativePlayerState(int slotNumber, String state, boolean ready, String error, String errorCode) {
        try {
            if (getBridge() == null) return;
            JSONObject payload = new JSONObject();
            payload.put("slot", slotNumber);
            payload.put("state", state == null ? "" : state);
            payload.put("ready", ready);
            payload.put("error", error == null ? "" : error);
            payload.put("code", errorCode == null ? "" : errorCode);
            getBridge().triggerWindowJSEvent("pavviewNativePlayerState", payload.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Used for slots missing from a payload; does nothing for a slot never created, and keeps the
     * player and its media.
     */
    private void hideNativePlayerSlot(int slotNumber) {
        NativePlayerSlot slot = nativePlayerSlots.get(slotNumber);
        if (slot == null) {
            return;
        }
        slot.playerView.setVisibility(View.GONE);
        if (slot.player != null) {
            slot.player.pause();
        }
    }

    /**
     * Clearing currentUrl and currentCookie makes the next sync reload media even for the same
     * URL. stop and clearMediaItems drop the media but keep each player and view for reuse.
     */
    private void clearNativePlayers() {
        if (!isProVariant()) {
            return;
        }

        runOnUiThread(() -> {
            for (NativePlayerSlot slot : nativePlayerSlots.values()) {
                slot.currentUrl = "";
                slot.currentCookie = "";
                slot.playerView.setVisibility(View.GONE);
                if (slot.player != null) {
                    slot.player.stop();
                    slot.player.clearMediaItems();
                }
            }
        });
    }

    /**
     * Runs from onDestroy on the main thread. The slot map is emptied afterwards, while the
     * PlayerViews themselves stay in the layer.
     */
    private void releaseNativePlayers() {
        if (!isProVariant()) {
            return;
        }
        for (NativePlayerSlot slot : nativePlayerSlots.values()) {
            try {
                if (slot.player != null) {
                    slot.player.release();
                    slot.player = null;
                }
            } catch (Exception ignored) {
            }
        }
        nativePlayerSlots.clear();
    }

    private void installBackButtonInterceptor() {
        if (pavViewBackCallback != null) {
            return;
        }

        // Enabled from the start and bound to this activity's lifecycle, so every system back
        // press goes to dispatchBackToWebView.
        pavViewBackCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                dispatchBackToWebView();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, pavViewBackCallback);
    }

    /**
     * Sends both a generic "back" remote action and a dedicated pavviewNativeBackButton event. The
     * activity finishes only when there is no bridge or an event dispatch throws.
     */
    private void dispatchBackToWebView() {
        try {
            if (getBridge() != null) {
                dispatchRemoteActionToWebView("back");
                getBridge().triggerWindowJSEvent("pavviewNativeBackButton");
                return;
            }
        } catch (Exception ignored) {
        }

        finish();
    }

    private void requestExitApp() {
        // Each step falls back to a narrower way of closing: the whole task, then the task's
        // activities, then just this activity.
        runOnUiThread(() -> {
            try {
                finishAndRemoveTask();
            } catch (Exception ignored) {
                try {
                    finishAffinity();
                } catch (Exception ignoredAgain) {
                    finish();
                }
            }
        });
    }

    private void downloadAndInstallApk(String rawUrl) {
        String url = rawUrl == null ? "" : rawUrl.trim();
        if (url.isEmpty() || !url.regionMatches(true, 0, "https://", 0, 8)) {
            return;
        }

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                File cacheDir = new File(getCacheDir(), "apk-updates");
                // mkdirs can return false when the directory appears at the same moment, so
                // isDirectory is checked before failing.
                if (!cacheDir.exists() && !cacheDir.mkdirs() && !cacheDir.isDirectory()) {
                    throw new IllegalStateException("Unable to create update cache directory");
                }

                File apkFile = new File(cacheDir, "PavView-update.apk");
                URL downloadUrl = new URL(url);
                connection = (HttpURLConnection) downloadUrl.openConnection();
                // 15 seconds to connect and 20 seconds of inactivity per read; exceeding either
                // throws and aborts the update.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                // HttpURLConnection does not follow redirects that switch protocol, so an
                // https-to-http redirect leaves a 3xx status and fails the check below.
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", getPackageName());
                connection.connect();

                int statusCode = connection.getResponseCode();
                if (statusCode < 200 || statusCode >= 300) {
                    throw new IllegalStateException("Download failed: HTTP " + statusCode);
                }

                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream output = new FileOutputStream(apkFile, false)) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                    output.flush();
                }

                // getPackageArchiveInfo returns null for a file that is not a parseable APK.
                // Signatures are compared as sets, so order does not matter, and the package name
                // must equal this app's.
                PackageInfo update = getPackageManager().getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
                PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                if (update == null || update.signatures == null || installed.signatures == null || !getPackageName().equals(update.packageName)
                        || !new HashSet<>(Arrays.asList(update.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)))) {
                    throw new SecurityException("Update is not this app signed by its own key");
                }

                installDownloadedApk(apkFile);
            } catch (Exception ignored) {
            } finally {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception ignored) {
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread. The content URI comes from the FileProvider authority
     * getPackageName() + ".fileprovider", and the read grant lets the installer open it.
     */
    private void installDownloadedApk(File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            return;
        }

        runOnUiThread(() -> {
            try {
                Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(installIntent);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Counts as a TV if the current UI mode is television, or else if the device reports the
     * leanback feature; either check failing counts as false.
     */
    private boolean isTvRuntimeDevice() {
        try {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        } catch (Exception ignored) {
        }

        try {
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Unmapped keys give "", which dispatchKeyEvent treats as pass-through.
     */
    private String remoteActionForKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "down";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "right";
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return "select";
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                return "back";
            default:
                return "";
        }
    }

    private void dispatchRemoteActionToWebView(String action) {
        if (action == null || action.isEmpty()) {
            return;
        }

        try {
            if (getBridge() != null) {
                // The JSON is built by concatenation and is valid only because callers pass the
                // fixed action strings from remoteActionForKeyCode.
                String payload = "{\"action\":\"" + action + "\"}";
                getBridge().triggerWindowJSEvent("pavviewNativeRemoteAction", payload);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * On TV, mapped keys are consumed on both down and up but acted on only on ACTION_UP, so each
     * press fires once and default focus handling never sees it. Back goes straight to
     * dispatchBackToWebView, bypassing the back callback. Other keys and devices follow normal
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null && isTvRuntimeDevice()) {
            String action = remoteActionForKeyCode(event.getKeyCode());
            if (!action.isEmpty()) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if ("back".equals(action)) {
                        dispatchBackToWebView();
                    } else {
                        dispatchRemoteActionToWebView(action);
                    }
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Always returns true, so every path gated on it runs.
     */
    private boolean isProVariant() {
        return true;
    }
}
