/*
 * Hosts a JavaScript-enabled WebView driven by PdfWebViewClient inside a WebActivity. It lets the
 * host reload, step back through history and open the current page in Chrome. onCreateView creates
 * both the view and the client, so setProgressbar and the other methods must only be called after
 * it. onResume loads the host's URL on every resume.
 */
package com.telmera.services.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.telmera.services.R;
import com.telmera.services.helpers.PdfWebViewClient;
import com.telmera.wikotracking.TrackingUtils;

public class WebActivityFragment extends Fragment {

    private PdfWebViewClient mWebClient;
    private WebView mWebViewContent;

    /**
     * Throws NullPointerException if called before onCreateView has created mWebClient.
     */
    public void setProgressbar(ProgressBar progress) {
        mWebClient.setProgressbar(progress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        mWebViewContent = view.findViewById(R.id.web_view_content);
        mWebClient = new PdfWebViewClient(getContext(), mWebViewContent);
        mWebViewContent.setWebViewClient(mWebClient);

        mWebViewContent.getSettings().setJavaScriptEnabled(true);
        mWebViewContent.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host to be a WebActivity. Each resume loads the host URL again
        // from the start.
        WebActivity activity = ((WebActivity) getActivity());
        if (activity != null) {
            String url = activity.getURL();
            if (url != null) {
                mWebViewContent.loadUrl(url);
            }
        }
    }

    public void reload() {
        mWebViewContent.reload();
    }

    /**
     * Returns true when the WebView consumed a back step. It returns false when the history is
     * empty, so the host can handle back itself.
     */
    public boolean goBack() {
        if (mWebViewContent.canGoBack()) {
            mWebViewContent.goBack();
            return true;
        }
        return false;
    }

    public void openInChrome(){
        String url = mWebViewContent.getUrl();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Restricted to the Chrome package. If no activity there can handle the intent, the
        // ActivityNotFoundException is only logged and nothing opens.
        browserIntent.setPackage("com.android.chrome");

        try {
            startActivity(browserIntent);

        } catch (ActivityNotFoundException ex) {
            TrackingUtils.getInstance().logException(ex);
        }
    }
}
