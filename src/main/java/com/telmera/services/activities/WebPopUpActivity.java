/*
 * Shows a titled web page in a popup-style screen, or an error text when there is no connection or
 * loading fails. onCreate binds the views with the web container hidden and installs a
 * WebViewClient that switches between the web view, a progress bar and the text view. It reads the
 * URL from the intent data and the title from EXTRA_POPUP_TITLE. build then stores the URL in mUrl
 * and schedules the load. Any exception during setup is sent to TrackingUtils instead of
 * propagating.
 */
package com.telmera.services.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmera.services.R;
import com.telmera.services.helpers.ConnectivityHelper;
import com.telmera.utils.LogUtil;
import com.telmera.wikotracking.TrackingUtils;

public class WebPopUpActivity extends AbstractCompatActivity {

    private static final String TAG = "WebPopUpActivity";

    /**
     * Package-visible key read in onCreate for the title. ReviewActivity.openLink sets it
     * alongside the URL in the intent data.
     */
    static final String EXTRA_POPUP_TITLE = "EXTRA_POPUP_TITLE";

    // UI Layout
    private TextView mTextViewTitle;
    private Button mButtonClose;
    private RelativeLayout mRelativeLayoutWebViewContainer;
    private WebView mWebViewContent;
    private TextView mTextViewContent;
    private ProgressBar mProgressLoading;

    /**
     * The requested URL, kept so the error handlers name that page rather than the resource that
     * failed.
     */
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_main);

            getWindow().setStatusBarColor(getResources().getColor(R.color.wiko_black_translucent, getTheme()));

            mTextViewTitle = findViewById(R.id.text_view_title);
            mRelativeLayoutWebViewContainer = findViewById(R.id.layout_web_view_container);
            // The container and the web view start invisible and are only revealed by
            // displayWebView.
            mRelativeLayoutWebViewContainer.setVisibility(View.INVISIBLE);

            mProgressLoading = findViewById(R.id.progress_loading);
            ColorStateList tintList = ColorStateList.valueOf(getResources().getColor(R.color.wiko_bleen));
            mProgressLoading.setIndeterminateTintList(tintList);

            mWebViewContent = findViewById(R.id.web_view_content);
            mWebViewContent.setVisibility(View.INVISIBLE);
            mWebViewContent.getSettings().setJavaScriptEnabled(true);
            mWebViewContent.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favIcon) {
                    // A URL containing a fragment marker is shown at once, without waiting for
                    // onPageFinished.
                    if (url.contains("#")) {
                        displayWebView();
                    }
                    mProgressLoading.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (mProgressLoading.getVisibility() == View.VISIBLE) {
                        mProgressLoading.setVisibility(View.GONE);
                    }
                    // An error reported during the load keeps its text shown.
                    if (mTextViewContent.getVisibility() != View.VISIBLE) {
                        displayWebView();
                    }
                }

                // Any reported error, including one for a sub-resource, replaces the page with the
                // error text naming mUrl.
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    displayErrorMessage(mUrl);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // SSL errors are handled the same way, showing the error text with mUrl.
                    displayErrorMessage(mUrl);
                }
            });
            mTextViewContent = findViewById(R.id.text_view_content);

            // Button
            mButtonClose = findViewById(R.id.button_close);
            mButtonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    close();
                }
            });

            // load data
            final Intent intent = getIntent();
            // Without intent data nothing is loaded: the title stays unset and the web container
            // stays invisible.
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String url = uri.toString();
                    String title = intent.getStringExtra(EXTRA_POPUP_TITLE);
                    build(title, url);
                } else {
                    LogUtil.e(TAG, "Intent#getData() return null!");
                }
            }
        } catch (Exception ex) {
            TrackingUtils.getInstance().logException(ex);
        }
    }

    private void build(String title, String url) {
        try {
            // Title
            mTextViewTitle.setText(title);

            mUrl = url;
            // When offline, the error text is shown straight away and no load is attempted.
            if (ConnectivityHelper.isInternetConnected(getApplicationContext())) {
                displayWebView();
                // The load runs 123 ms later through a Handler on the calling thread's looper,
                // after the web view has been made visible. urlToLoad captures the URL at
                // scheduling time.
                Handler handler = new Handler();
                final String urlToLoad = mUrl;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWebViewContent.loadUrl(urlToLoad);
                    }
                }, 123);
            } else {
                displayErrorMessage(mUrl);
            }
        } catch (Exception ex) {
            TrackingUtils.getInstance().logException(ex);
        }
    }

    private void displayLoadingMessage() {
        mTextViewContent.setText(getString(R.string.wiko_loading));
        mTextViewContent.setVisibility(View.VISIBLE);
        mWebViewContent.setVisibility(View.INVISIBLE);
        mRelativeLayoutWebViewContainer.setVisibility(View.INVISIBLE);
    }

    private void displayErrorMessage(String url) {
        // The URL fills the format argument of wiko_url_load_unsuccessful_message. Views are set
        // GONE rather than INVISIBLE, so their space is freed for the text.
        String unsuccessMessage = getString(R.string.wiko_url_load_unsuccessful_message, url);
        mTextViewContent.setText(unsuccessMessage);
        mTextViewContent.setVisibility(View.VISIBLE);
        mWebViewContent.setVisibility(View.GONE);
        mRelativeLayoutWebViewContainer.setVisibility(View.GONE);
    }

    /**
     * Counterpart of displayErrorMessage. Both are called from build and from the WebViewClient
     * callbacks; once the error text shows, only a new page start (with a fragment marker) or
     * build replaces it.
     */
    private void displayWebView() {
        mWebViewContent.setVisibility(View.VISIBLE);
        mRelativeLayoutWebViewContainer.setVisibility(View.VISIBLE);
        mTextViewContent.setVisibility(View.GONE);
    }

    private void close() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, applying no enter animation and the platform fade_out as this
        // screen's exit animation.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

}
