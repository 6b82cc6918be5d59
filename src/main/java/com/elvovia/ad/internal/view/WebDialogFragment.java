/*
 * Shows a landing URL in a full-screen translucent dialog holding a WebView. show passes the URL
 * through fragment arguments, which onCreateDialog reads to load the page. The back key walks the
 * page history before closing the dialog.
 */
package com.elvovia.ad.internal.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class WebDialogFragment extends DialogFragment {

    private static final String TAG = WebDialogFragment.class.getName();
    private static final String URL_BUNDLE_KEY = TAG + "bundle.key.url";

    public static void show(@NonNull Context context, @NonNull String landingUrl) {
        // The cast throws ClassCastException for a non-Activity context, so callers can test with
        // isActivityContext first.
        Activity activity = (Activity) context;
        DialogFragment newFragment = new WebDialogFragment();
        Bundle args = new Bundle();
        args.putString(URL_BUNDLE_KEY, landingUrl);
        newFragment.setArguments(args);
        newFragment.show(activity.getFragmentManager(), TAG);
    }

    public static boolean isActivityContext(@NonNull Context context) {
        return context instanceof Activity;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // Setting a WebViewClient keeps navigation inside this WebView instead of handing links to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key release: at the first history entry it dismisses the dialog,
                // otherwise it goes back one page, and in both cases it consumes the event.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (webView.copyBackForwardList().getCurrentIndex() == 0) {
                        dismiss();
                    } else {
                        webView.goBack();
                    }
                    return true;
                }
                return false;
            }
        });

        // Arguments are null when the fragment was created without show, and then no page is
        // loaded.
        final Bundle args = getArguments();
        if (args != null) {
            webView.loadUrl(args.getString(URL_BUNDLE_KEY));
        }

        Dialog dialog = new Dialog(
                getActivity(),
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        return dialog;
    }
}
