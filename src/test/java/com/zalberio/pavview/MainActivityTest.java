/*
 * Checks what MainActivity sets up at start and again on resume: the PavViewNative JavaScript
 * interface on the bridge's WebView, and autofill turned off for both the window and the WebView.
 */
package com.zalberio.pavview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBuildsTheBridgeWithAutofillOffAndInstallsTheInterfaceAgainOnResume() {
        ActivityController<MainActivity> app = WebPage.launch(false);
        MainActivity activity = app.get();
        WebView webView = activity.getBridge().getWebView();

        assertNotNull(shadowOf(webView).getJavascriptInterface("PavViewNative"));
        // The decor view and the WebView are each excluded from autofill together with everything
        // inside them.
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS,
                activity.getWindow().getDecorView().getImportantForAutofill());
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, webView.getImportantForAutofill());

        // Removing the interface by hand shows that a pause and resume is enough to register it
        // again.
        webView.removeJavascriptInterface("PavViewNative");
        assertNull(shadowOf(webView).getJavascriptInterface("PavViewNative"));
        app.pause().resume();
        assertNotNull(shadowOf(webView).getJavascriptInterface("PavViewNative"));
    }
}
