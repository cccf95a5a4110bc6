/*
 * Shows the web page from the url extra, with the title extra as the screen title, inside a
 * WebView that has JavaScript turned on.
 */
package com.normevo.store787.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.normevo.store787.R;

/**
 * A web page (`url`) under a title (`title`), e.g. a size chart.
 */
public class WebViewTitleActivity extends HostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_title);
        updateTitle(getIntent().getStringExtra("title"));
        WebView webView = (WebView) findViewById(R.id.webview_title_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient, links open inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
