/*
 * Shows a PDF in a WebView: the layout's web view gets JavaScript enabled at creation, and each
 * onResume hands it to a new PdfWebViewClient that loads a fixed PDF address.
 */
package com.telmera.services.activities;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.telmera.services.R;
import com.telmera.services.helpers.PdfWebViewClient;

/**
 * Displays a PDF document inside a web view.
 */
public class PdfViewerActivity extends AbstractCompatActivity {

    private static final String TAG = "PdfViewerActivity";
    private WebView mWebViewPdf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        mWebViewPdf = findViewById(R.id.web_view_content);

        WebSettings webSettings = mWebViewPdf.getSettings();
        webSettings.setJavaScriptEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh client is built on every resume, so coming back to this screen loads the
        // document again.
        PdfWebViewClient pdfWebViewClient = new PdfWebViewClient(this, mWebViewPdf);
        pdfWebViewClient.loadPdfUrl("https://docs.example/documents/fichiers/9a0301159d9ec819e9b99874d48d4fba.pdf");
    }
}
