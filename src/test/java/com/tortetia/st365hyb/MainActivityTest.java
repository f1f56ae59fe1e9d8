/*
 * Robolectric tests that launch MainActivity with a url extra, then drive its WebView client
 * callbacks through shadows and check the loading overlay, the last URL loaded, the intents
 * started for outside links, and the back-key flow. launch() runs before every test, so each test
 * gets a fresh activity. The helpers build on one another: click() fires the link callback,
 * opened() adds the checks that the link left the page, and back() sends the key and returns the
 * dialog it showed.
 */
package com.tortetia.st365hyb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.time.Duration;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used both as the url extra and as the expected last loaded URL, so opened() can prove a link
     * did not navigate the WebView.
     */
    static final String SITE = "http://localhost:9099/auth/Index?id=safety365";
    /**
     * Link tests loop over false then true in one activity, so both overloads are covered and the
     * legacy path runs first.
     */
    static final boolean[] BOTH = {false, true};

    MainActivity activity;
    WebView webView;
    View overlay;

    @Before
    public void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("url", SITE);
        // setup() takes the activity through create, start and resume, so the views looked up
        // below exist.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.wvsite);
        overlay = activity.findViewById(R.id.llprogress);
    }

    /** Follows a link through the String overload (before 7.0), or the WebResourceRequest one. */
    boolean click(boolean modern, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A true result means the client handled the link itself rather than letting the WebView
        // load it.
        if (!modern) return client.shouldOverrideUrlLoading(webView, url);
        // Only getUrl carries test data; the other members describe a plain main-frame GET with a
        // gesture and no redirect.
        return client.shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** The app that a link opens, leaving the page where it is. */
    Intent opened(boolean modern, String url) {
        assertTrue(click(modern, url));
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        // This pops the intent, so the second loop pass sees only the intent its own link started.
        return shadowOf(activity).getNextStartedActivity();
    }

    void finishPageAndFade() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, SITE);
        // The main looper is paused under Robolectric, so one second must elapse for the delayed
        // fade to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void startLoadsTheUrlExtraWithJavaScriptUnderTheOverlay() {
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void progressShowsThePercentageAndTheOverlayFadesAtTheEnd() {
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals("40%", ((TextView) activity.findViewById(R.id.tvloadperc)).getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        // Reaching 100 starts the fade; without advancing the clock the overlay would still be
        // VISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        // The click shows the overlay again, so this checks that onPageFinished also hides it, not
        // only progress 100.
        click(false, SITE);
        finishPageAndFade();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }

    @Test
    public void aLinkShowsTheOverlayAndLoadsInTheWebView() {
        for (boolean modern : BOTH) {
            // The overlay starts hidden on each pass, so the VISIBLE and alpha 1 checks prove the
            // click itself brought it back.
            finishPageAndFade();
            // Appending the flag gives "/pagefalse" then "/pagetrue", so the last-loaded check
            // cannot pass on the previous pass's load.
            String next = "http://localhost:9099/page" + modern;
            assertTrue(click(modern, next));
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertEquals(1f, overlay.getAlpha(), 0f);
            assertEquals(next, shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void whatsappLinksShareTheDecodedText() {
        for (boolean modern : BOTH) {
            Intent chooser = opened(modern, "whatsapp://send?text=Hello%20there%2C%20I%20am%20here");
            // The started intent is a chooser; the send intent is nested under EXTRA_INTENT.
            assertEquals("whatsapp", chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            assertEquals("Share Location", share.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Hello there, I am here", share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void phoneLinksOpenTheDialer() {
        for (boolean modern : BOTH) {
            Intent dial = opened(modern, "tel:+15550100");
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:+15550100", dial.getDataString());
        }
    }

    @Test
    public void googleLinksOpenOutsideTheApp() {
        for (boolean modern : BOTH) {
            Intent view = opened(modern, "https://www.google.com/maps?q=1,2");
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://www.google.com/maps?q=1,2", view.getDataString());
        }
    }

    AlertDialog back() {
        // Only ACTION_DOWN is sent; the result is the latest dialog shown, or null if none
        // appeared.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void backGoesBackInHistoryThenAsksBeforeExiting() {
        // A key other than back must go unhandled and show no dialog.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With history available, back goes back once and shows no dialog.
        shadowOf(webView).setCanGoBack(true);
        assertNull(back());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        AlertDialog dialog = back();
        assertEquals("Confirmation", shadowOf(dialog).getTitle().toString());
        assertEquals("Do you want to exit?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs posted work, so the finishing check sees the final state after the click.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // A second back shows a new dialog, whose positive button finishes the activity.
        back().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
