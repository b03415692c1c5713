/*
 * Shows the page whose address the "weburl" extra holds.
 */
package com.briratix.ball8game;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page named by the "weburl" extra, such as the user agreement and privacy policy.
 */
public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The WebView keeps its default settings, so JavaScript stays off here, unlike the game
        // screen.
        webView.loadUrl(getIntent().getStringExtra("weburl"));
    }
}
