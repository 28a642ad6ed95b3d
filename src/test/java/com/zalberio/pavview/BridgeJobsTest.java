/*
 * Checks the jobs the page hands to the activity through the bridge: downloading and installing an
 * update, exiting, the back button and TV remote keys. Each test launches MainActivity with
 * WebPage.launch, drives it with WebPage.call, WebPage.press or the back dispatcher, and reads
 * what reached the page through WebPage.events and WebPage.data. The update test runs one plain
 * HTTP server and one HTTPS server. It then changes what the shadow package manager reports for
 * the saved archive, so the same download is refused first and handed to the installer second.
 */
package com.zalberio.pavview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** Exit, update, back button and TV remote keys through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    @Test
    public void updateIsDownloadedOverHttpsAndHandedToTheInstallerOnlyWhenSignedLikeTheApp() throws Exception {
        MainActivity activity = WebPage.launch(false).get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // This key becomes the app's own signature, the reference a downloaded archive is compared
        // with.
        Signature key = new Signature("3082010a0282010100c0ffee");
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {key};
        // The update is expected to land at this path in the cache; its bytes are checked after
        // the installer starts.
        File saved = new File(activity.getCacheDir(), "apk-updates/PavView-update.apk");
        byte[] apk = "PK\3\4 update".getBytes();
        // Both servers hold the same bytes at the same path, so plain versus HTTPS is the only
        // difference between the two calls.
        try (LocalServer plain = new LocalServer(); LocalServer server = new LocalServer(true)) {
            plain.files.put("/PavView.apk", apk);
            server.files.put("/PavView.apk", apk);

            // A blank URL, a plain HTTP URL and a path that answers 404 each end without an
            // installer being started.
            WebPage.call(activity, "downloadAndInstallApk", "  ");
            WebPage.call(activity, "downloadAndInstallApk", plain.url("/PavView.apk"));
            WebPage.call(activity, "downloadAndInstallApk", server.url("/gone.apk"));
            // The package manager reads no archive of this app signed by its key from these bytes.
            WebPage.call(activity, "downloadAndInstallApk", server.url("/PavView.apk"));
            // Waits until no thread is running a lambda from downloadAndInstallApk, so every
            // background download has finished before the absence of a started activity is
            // checked.
            assertTrue(WebPage.await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .noneMatch(frame -> frame.getMethodName().startsWith("lambda$downloadAndInstallApk"))));
            // Lets any work posted back to the main thread run.
            WebPage.idle(40);
            assertTrue(server.requests.containsKey("/gone.apk") && server.requests.containsKey("/PavView.apk"));
            assertNull(shadow.peekNextStartedActivity());
            // The plain HTTP address was never contacted at all, not just refused after download.
            assertTrue(plain.requests.isEmpty());

            // From here the package manager reports the saved archive as this package signed with
            // the app's key, so the same download is now accepted.
            PackageInfo signed = new PackageInfo();
            signed.packageName = activity.getPackageName();
            signed.signatures = new Signature[] {key};
            packages.setPackageArchiveInfo(saved.getPath(), signed);
            WebPage.call(activity, "downloadAndInstallApk", server.url("/PavView.apk"));
            assertTrue(WebPage.await(() -> shadow.peekNextStartedActivity() != null));
        }
        // The installer gets a view intent for the archive MIME type, a content URI from the app's
        // file provider and a read grant.
        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.zalberio.pavview.pro.fileprovider/apk_updates/PavView-update.apk",
                install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        // Only one activity was started across all five calls.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void exitAppFinishesTheActivity() throws Exception {
        MainActivity activity = WebPage.launch(false).get();
        // Called with no arguments.
        WebPage.call(activity, "exitApp");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backButtonReachesThePageAndTheActivityStays() throws Exception {
        MainActivity activity = WebPage.launch(false).get();
        // Goes through the back dispatcher as a real back press would.
        activity.getOnBackPressedDispatcher().onBackPressed();
        WebPage.idle(40);
        List<String[]> events = WebPage.events();
        // One back press gives exactly two page events, in this order: a remote "back" action,
        // then the native back-button event.
        assertEquals(2, events.size());
        assertArrayEquals(new String[] {"pavviewNativeRemoteAction", "{\"action\":\"back\"}"}, events.get(0));
        assertEquals("pavviewNativeBackButton", events.get(1)[0]);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void remoteKeysReachThePageOnATvOnly() throws Exception {
        // On a phone, the default UI mode, D-pad keys produce no remote actions.
        MainActivity phone = WebPage.launch(false).get();
        WebPage.press(phone, KeyEvent.KEYCODE_DPAD_LEFT);
        WebPage.press(phone, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(WebPage.data("pavviewNativeRemoteAction").isEmpty());

        MainActivity tv = WebPage.launch(false).get();
        // The shadow UI mode manager now reports a television, which turns remote key handling on
        // for this activity.
        shadowOf((UiModeManager) tv.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // The key-down is consumed, yet nothing is sent yet; "left" only appears once the matching
        // key-up has been dispatched.
        assertTrue(tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(WebPage.data("pavviewNativeRemoteAction").isEmpty());
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(WebPage.press(tv, KeyEvent.KEYCODE_DPAD_CENTER));
        // Escape counts as back: it sends a "back" action and also one native back-button event,
        // and the activity stays open.
        assertTrue(WebPage.press(tv, KeyEvent.KEYCODE_ESCAPE));
        assertEquals(List.of("{\"action\":\"left\"}", "{\"action\":\"select\"}", "{\"action\":\"back\"}"),
                WebPage.data("pavviewNativeRemoteAction"));
        assertEquals(1, WebPage.data("pavviewNativeBackButton").size());
        assertFalse(tv.isFinishing());
    }
}
