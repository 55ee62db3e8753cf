/*
 * Construction installs the client on the given WebView; after that, page starts and finishes
 * toggle the optional progress bar, and link navigations whose extension is .pdf are redirected
 * into the viewer.
 */
package com.telmera.services.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.telmera.utils.FileUtils;

/**
 * The WebView's client: shows the progress bar while a page loads, and opens PDF addresses,
 * which a WebView can't render, through an online document viewer.
 */
public class PdfWebViewClient extends WebViewClient {

    private static final String PDF_VIEWER_URL = "https://docs.google.com/gview?embedded=true&url=";

    private final WebView mWebView;
    private ProgressBar mProgressBar;

    public PdfWebViewClient(Context context, WebView webView) {
        mWebView = webView;
        mWebView.setWebViewClient(this);
    }

    public void setProgressbar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    public void loadPdfUrl(String url) {
        // Uri.encode escapes the target's own ?, & and = so they don't split the viewer's query;
        // for example a.pdf?x=1 arrives as a.pdf%3Fx%3D1.
        mWebView.loadUrl(PDF_VIEWER_URL + Uri.encode(url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (".pdf".equals(FileUtils.fileExt(url))) {
            loadPdfUrl(url);
            // true stops the WebView from loading the PDF address itself; returning false lets it
            // load as usual.
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Skipped until setProgressbar has been called.
        if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
    }
}
