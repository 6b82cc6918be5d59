/*
 * Displays one web page in a WebView, taken from the "web_page_url" extra, with a progress image
 * shown while a page loads. WebProgressClient shows the image when a page starts, hides it when it
 * finishes, and toasts on load errors. The back key moves through WebView history before leaving
 * the activity. Browsing state goes through saveState and restoreState, and onDestroy tears the
 * WebView down and nulls it, which the other lifecycle methods check for.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SimpleWebViewActivity extends Activity
{
    /**
     * Stays null when the activity was started without an intent or without the extra.
     */
    public String initialWebPageUrl = null;

    public ImageView progressImageView;

    public WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_simple_webview);

        // The Intent.
        Intent intent = getIntent();
        if (intent != null)
        {
            initialWebPageUrl = intent.getStringExtra("web_page_url");
        }

        // The progress animation controller.
        progressImageView = findViewById(ResourceIds.activity_simpleWebView_imageView_progress);
        // The image starts hidden; only onPageStarted shows it.
        progressImageView.setVisibility(View.GONE);
        // The layout's drawable must be an AnimationDrawable for this cast. It is started once
        // here, and later only its visibility changes.
        AnimationDrawable progressAnimation = (AnimationDrawable) progressImageView.getDrawable();
        progressAnimation.start();

        // The WebView.
        webView = findViewById(ResourceIds.activity_simpleWebView_webView);
        webView.setWebViewClient(new WebProgressClient());
        // JavaScript, geolocation, database and DOM storage are all switched on for loaded pages.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // When recreated, the saved history is restored instead of loading the initial URL again.
        if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(initialWebPageUrl);
        }
    }

    class WebProgressClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // runOnUiThread runs the action at once when already on the UI thread, and posts it
            // otherwise.
            SimpleWebViewActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The null check keeps the callback from touching a missing view.
                    if (progressImageView != null)
                    {
                        progressImageView.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            SimpleWebViewActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (progressImageView != null)
                    {
                        progressImageView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            SimpleWebViewActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast toast;
                    // One generic message is shown, centred, for every error code.
                    toast = Toast.makeText(SimpleWebViewActivity.this, StringResources.unknown_error_occurred_please_check_update, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (webView != null)
        {
            // The WebView is stopped and destroyed before its clients are cleared and it is
            // detached.
            webView.stopLoading();
            webView.destroy();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);

            // Detach the web view from its parent container.
            ViewParent parent = webView.getParent();
            if (parent != null && parent instanceof ViewGroup)
            {
                ViewGroup myParent = (ViewGroup) parent;
                // The view is removed only if the parent still holds it.
                if (myParent.indexOfChild(webView) != -1)
                    myParent.removeView(webView);
            }
            // Once nulled, onPause, onResume, onKeyDown and onSaveInstanceState all skip the
            // WebView.
            webView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Returning true consumes the back key while there is history. Otherwise the default
            // handling runs, which normally finishes the activity.
            if (webView != null && webView.canGoBack())
            {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (webView != null)
        {
            // Pauses the WebView's processing along with the activity.
            webView.onPause();
        }
    }

    @Override
    protected void onRestoreInstanceState(final @NonNull Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (webView != null)
        {
            // onCreate has already restored from the same bundle; this runs again after onStart.
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (webView != null)
        {
            webView.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(final @NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null)
        {
            // Writes the WebView's back/forward list into the bundle that onCreate and
            // onRestoreInstanceState read.
            webView.saveState(outState);
        }
    }
}
