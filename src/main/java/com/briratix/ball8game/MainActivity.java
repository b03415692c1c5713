/*
 * Initialises PublicDef, then loads the game folder's index.html into a WebView with JavaScript
 * and file access, passing the launching intent's data URI, its isHasUpdate extra and PublicDef's
 * view offsets and rotation as query parameters.
 */
package com.briratix.ball8game;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

/**
 * The game screen: the unpacked index.html in a WebView. The invite link, the update flag, the
 * notch offsets and the rotation reach the page in its query.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before getLocalPreloadGamePath, which reads the context that init stores.
        PublicDef.init(this);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        setContentView(webView);

        // Without launch data the invite parameter is an empty string.
        Uri invite = getIntent().getData();
        // The game path ends in a slash, so index.html can be appended directly.
        Uri page = Uri.fromFile(new File(PublicDef.getLocalPreloadGamePath() + "index.html")).buildUpon()
                .appendQueryParameter("invite", invite == null ? "" : invite.toString())
                .appendQueryParameter("isHasUpdate", String.valueOf(getIntent().getBooleanExtra("isHasUpdate", false)))
                .appendQueryParameter("offsetLeft", String.valueOf(PublicDef.viewOffsetLeft))
                .appendQueryParameter("offsetRight", String.valueOf(PublicDef.viewOffsetRight))
                .appendQueryParameter("rotation", String.valueOf(PublicDef.screenRotation))
                .build();
        webView.loadUrl(page.toString());
    }
}
