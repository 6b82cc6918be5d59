/*
 * The page is chosen from the configuration at creation time.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.view

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.webkit.WebView
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.user_information_disclosure.UserInformationDisclosureManager

/**
 * ユーザー情報開示の詳細説明画面（WebView）。Opens INTENT_KEY_HTML_URL_PATH plus the light or dark
 * mode page; closing it calls the app's callback.
 */
class PP3CUserInformationDisclosureWebViewActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra leaves only the page name as the URL.
        val urlPath = intent.getStringExtra("INTENT_KEY_HTML_URL_PATH") ?: ""
        // Only UI_MODE_NIGHT_YES picks the dark page; undefined or NO gives light.
        val night = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val page = if (night) PP3CConst.USER_INFORMATION_DISCLOSURE_DARK_MODE_HTML else PP3CConst.USER_INFORMATION_DISCLOSURE_LIGHT_MODE_HTML
        val webView = WebView(this)
        setContentView(webView)
        // Plain concatenation adds no separator, so the path must end with one, for example a path
        // ending in / followed by the page name.
        webView.loadUrl(urlPath + page)
    }

    override fun finish() {
        super.finish()
        UserInformationDisclosureManager.call()
    }
}
