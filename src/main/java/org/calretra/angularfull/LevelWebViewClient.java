package org.calretra.angularfull;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the links of the online level pages inside the activity's WebView.
 */
final class LevelWebViewClient extends WebViewClient {
    final WebviewActivity activity;

    LevelWebViewClient(WebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every link, whatever its host, loads in this same view; returning true skips the default
        // handling.
        view.loadUrl(url);
        return true;
    }
}
