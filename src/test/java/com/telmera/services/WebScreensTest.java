/*
 * Checks three web screens through ShadowWebView without any real page load. The shadow records
 * the last URL passed to loadUrl and counts reload and goBack calls. Page events are simulated by
 * calling the activity's own WebViewClient callbacks directly. WebActivity gets its title and URL
 * as extras, and the pop-up gets its URL as intent data and its title as an extra. The PDF viewer
 * is built with no intent at all.
 */
package com.telmera.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.telmera.services.activities.PdfViewerActivity;
import com.telmera.services.activities.WebActivity;
import com.telmera.services.activities.WebPopUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** WebActivity, the privacy policy pop-up and the PDF viewer. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Used both as the page to open and as the URL the shadow must report as last loaded.
     */
    private static final String URL = "https://support.example.com/faq";

    @Test
    public void webActivityShowsItsPageAndReloadsGoesBackAndOpensTheBrowser() {
        // EXTRA_TITLE carries a string resource id, not text. The action bar title is then
        // compared with the English string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra(WebActivity.EXTRA_TITLE, R.string.frequently_asked_questions)
                .putExtra(WebActivity.EXTRA_URL, URL);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("Frequently asked questions", activity.getSupportActionBar().getTitle().toString());
        WebView webView = activity.findViewById(R.id.web_view_content);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(URL, shadow.getLastLoadedUrl());

        View progress = activity.findViewById(R.id.toolbar_progress_bar);
        // The client's callbacks are called by hand. Started must make the progress bar VISIBLE,
        // and finished must hide it with GONE rather than INVISIBLE.
        shadow.getWebViewClient().onPageStarted(webView, URL, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadow.getWebViewClient().onPageFinished(webView, URL);
        assertEquals(View.GONE, progress.getVisibility());

        // clickMenuItem goes through the activity's options-menu handling, so the reload item must
        // lead to exactly one WebView.reload.
        shadowOf(activity).clickMenuItem(R.id.action_reload);
        assertEquals(1, shadow.getReloadInvocations());

        // While the WebView can go back, back moves through its history and the activity stays
        // open. Once canGoBack is false, the same press finishes the activity.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.action_open_browser);
        // getNextStartedActivity pops the intent started by the open-in-browser item. It must be
        // ACTION_VIEW and pinned to a single browser package.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("com.android.chrome", browser.getPackage());

        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Shared by both pop-up tests. The title goes under the literal key EXTRA_POPUP_TITLE, so the
     * activity must read that exact string.
     */
    private static WebPopUpActivity openPopUp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebPopUpActivity.class)
                .setData(Uri.parse(URL)).putExtra("EXTRA_POPUP_TITLE", "Privacy policy");
        return Robolectric.buildActivity(WebPopUpActivity.class, intent).setup().get();
    }

    @Test
    public void popUpLoadsItsPageKeepsALoadErrorAndCloses() {
        WebPopUpActivity activity = openPopUp();
        assertEquals("Privacy policy", ((TextView) activity.findViewById(R.id.text_view_title)).getText().toString());
        // Advances the paused main looper by 200 ms, so posted or delayed work in the pop-up runs
        // before the loaded URL is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        WebView webView = activity.findViewById(R.id.web_view_content);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_web_view_container).getVisibility());

        // a failed load, then the page reported as finished: the error text stays
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The request and error arguments are null, so the pop-up's handler must not dereference
        // them.
        client.onReceivedError(webView, null, null);
        client.onPageFinished(webView, URL);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_view_content).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        activity.findViewById(R.id.button_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void popUpOfflineShowsTheErrorText() {
        // Connectivity is switched off before openPopUp, so the activity sees it during setup.
        AppDevice.setOnline(false);
        WebPopUpActivity activity = openPopUp();
        TextView content = activity.findViewById(R.id.text_view_content);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals("The page " + URL + " could not be loaded.", content.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.web_view_content).getVisibility());
    }

    @Test
    public void pdfViewerShowsItsPdfThroughTheViewer() {
        // Built without an intent, so the PDF address comes from the activity itself.
        PdfViewerActivity activity = Robolectric.buildActivity(PdfViewerActivity.class).setup().get();
        String loaded = shadowOf((WebView) activity.findViewById(R.id.web_view_content)).getLastLoadedUrl();
        // Uri.encode escapes ":" as %3A and "/" as %2F, so the address travels as a single query
        // value. The check therefore matches the encoded suffix instead of the whole URL.
        assertTrue(loaded, loaded.endsWith(Uri.encode(
                "https://docs.example/documents/fichiers/9a0301159d9ec819e9b99874d48d4fba.pdf")));
        // This is the Google Docs viewer's embedding form, with the PDF address in the url
        // parameter.
        assertTrue(loaded, loaded.startsWith("https://docs.google.com/gview?embedded=true&url="));
    }
}
