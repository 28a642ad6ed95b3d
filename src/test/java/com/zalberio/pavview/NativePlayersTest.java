/*
 * Drives syncNativePlayers and clearNativePlayers with JSON slot lists, as the page would. A local
 * server provides a short WAV clip and a missing path. The tests check where each native
 * PlayerView is placed, whether it is visible and playing, which cookie and user agent its request
 * carried, and the player state events sent back to the page. Every test starts a new server and
 * activity, and the server is closed afterwards.
 */
package com.zalberio.pavview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** syncNativePlayers and clearNativePlayers, called by the page. */
@RunWith(RobolectricTestRunner.class)
public class NativePlayersTest {
    private LocalServer server;
    private ActivityController<MainActivity> app;

    @Before
    public void start() throws Exception {
        server = new LocalServer();
        // A 300 ms tone lets playback reach "ended" quickly.
        server.files.put("/clip.wav", LocalServer.wav(300));
        app = WebPage.launch(false);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Position and size are in page pixels. Only the slot number, visibility, path and left edge
     * vary; every slot is muted and sends a fixed user agent.
     */
    private String slot(int number, boolean visible, String path, int left) {
        return "{\"slot\":" + number + ",\"visible\":" + visible + ",\"url\":\"" + server.url(path)
                + "\",\"muted\":true,\"userAgent\":\"PavPage/1.0\",\"left\":" + left
                + ",\"top\":20,\"width\":160,\"height\":90}";
    }

    private void sync(String... slots) throws Exception {
        // With a device pixel ratio of 2, every slot value is doubled on screen: left 10 becomes
        // 20 and 200 becomes 400, top 20 becomes 40, and 160 by 90 becomes 320 by 180, as asserted
        // below.
        WebPage.call(app.get(), "syncNativePlayers",
                "{\"devicePixelRatio\":2,\"slots\":[" + String.join(",", slots) + "]}");
    }

    /** The native layer: the WebView's sibling in the container that wraps it. */
    private PlayerView view(int index) {
        // The WebView's container holds the player layer as its second child, and each slot's
        // PlayerView sits in that layer in creation order, so slot 1 is index 0.
        ViewGroup container = (ViewGroup) app.get().getBridge().getWebView().getParent();
        return (PlayerView) ((FrameLayout) container.getChildAt(1)).getChildAt(index);
    }

    private boolean stateReached(int slot, String state) {
        for (String data : WebPage.data("pavviewNativePlayerState")) {
            // The comma after the slot number keeps slot 1 from matching slot 10 or higher.
            if (data.contains("\"slot\":" + slot + ",") && data.contains("\"state\":\"" + state + "\"")) return true;
        }
        return false;
    }

    @Test
    public void slotsArePlacedPlayWithCookieAndUserAgentAndReportTheirStates() throws Exception {
        // The cookie is set for the clip's URL in the WebView cookie store, and the check below
        // shows the player's request carried it.
        CookieManager.getInstance().setCookie(server.url("/clip.wav"), "session=abc123");
        sync(slot(1, true, "/clip.wav", 10), slot(2, true, "/missing.wav", 200));

        // Creating the layer is reported to the page once, even with two slots.
        assertEquals(1, WebPage.data("pavviewNativePlayerLayerReady").size());
        for (int i = 0; i < 2; i++) {
            PlayerView view = view(i);
            FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) view.getLayoutParams();
            assertEquals(View.VISIBLE, view.getVisibility());
            assertEquals(i == 0 ? 20 : 400, at.leftMargin);
            assertEquals(40, at.topMargin);
            assertEquals(320, at.width);
            assertEquals(180, at.height);
            // A muted slot plays at volume 0.
            assertEquals(0f, view.getPlayer().getVolume(), 0f);
        }

        // The missing path answers 404, so slot 2 ends in an error whose code names a bad HTTP
        // status.
        assertTrue(WebPage.await(() -> stateReached(1, "ended") && stateReached(2, "error")));
        assertTrue(server.requests.get("/clip.wav").getFirst("Cookie").contains("session=abc123"));
        assertEquals("PavPage/1.0", server.requests.get("/clip.wav").getFirst("User-Agent"));
        List<String> states = WebPage.data("pavviewNativePlayerState");
        // Each state event has exactly this JSON form, and for slot 1 "preparing" comes before
        // "ready".
        int preparing = states.indexOf("{\"slot\":1,\"state\":\"preparing\",\"ready\":false,\"error\":\"\",\"code\":\"\"}");
        int ready = states.indexOf("{\"slot\":1,\"state\":\"ready\",\"ready\":true,\"error\":\"\",\"code\":\"\"}");
        assertTrue(preparing >= 0 && ready > preparing);
        assertTrue(states.stream().anyMatch(s -> s.startsWith("{\"slot\":2,\"state\":\"error\"")
                && s.contains("\"code\":\"ERROR_CODE_IO_BAD_HTTP_STATUS\"")));
    }

    @Test
    public void slotsLeftOutOrInvisibleAreHiddenAndClearStopsEverySlot() throws Exception {
        sync(slot(1, true, "/clip.wav", 0), slot(2, true, "/clip.wav", 200));
        PlayerView one = view(0);
        PlayerView two = view(1);
        ExoPlayer first = (ExoPlayer) one.getPlayer();
        Player second = two.getPlayer();
        assertTrue(first.getPlayWhenReady() && second.getPlayWhenReady());

        // Slot 2 is left out of the list and slot 1 is marked invisible; both are hidden and
        // paused, not removed.
        sync(slot(1, false, "/clip.wav", 0));
        assertEquals(View.GONE, one.getVisibility());
        assertEquals(View.GONE, two.getVisibility());
        assertFalse(first.getPlayWhenReady());
        assertFalse(second.getPlayWhenReady());

        sync(slot(1, true, "/clip.wav", 0));
        // Clearing hides the views and also empties each player and sends it back to idle.
        WebPage.call(app.get(), "clearNativePlayers");
        assertEquals(View.GONE, one.getVisibility());
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        assertEquals(0, first.getMediaItemCount());

        // Dropping the recorded page events means stateReached only sees what the next sync
        // reports.
        WebPage.SCRIPTS.clear();
        sync(slot(1, true, "/clip.wav", 0));
        assertTrue(stateReached(1, "preparing"));
        // The same PlayerView comes back into use for slot 1.
        assertEquals(View.VISIBLE, one.getVisibility());

        app.pause().stop().destroy();
        // Destroying the activity ends the player's playback thread, which shows the player was
        // released.
        assertTrue(WebPage.await(() -> !first.getPlaybackLooper().getThread().isAlive()));
    }
}
