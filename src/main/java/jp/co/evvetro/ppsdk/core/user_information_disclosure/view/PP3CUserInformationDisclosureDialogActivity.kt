/*
 * The screen is built in code rather than from a layout, as a vertical list inside a ScrollView;
 * PP3CUserInformationDisclosureLowerHalfActivity reuses it and only resizes the window.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.view

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import jp.co.evvetro.ppsdk.core.user_information_disclosure.UserInformationDisclosureManager
import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.DisclosureInfo
import jp.co.evvetro.ppsdk.core.user_information_disclosure.model.DisclosureModel

/**
 * ユーザー情報開示の詳細説明画面（ダイアログ）。
 * Shows the DisclosureInfo passed as INTENT_KEY_DATA_ENTITY; closing it calls the app's callback.
 */
open class PP3CUserInformationDisclosureDialogActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or one of another type, shows the error info instead.
        val info = intent.getSerializableExtra("INTENT_KEY_DATA_ENTITY") as? DisclosureInfo
            ?: DisclosureModel.getErrorInfo()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 16 dp in pixels: a density of 2.0 gives 32 px on each side.
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            // A null title, content or supplement adds no view.
            info.title?.let { addView(TextView(context).apply { text = it; textSize = 18f }) }
            info.content?.let { addView(TextView(context).apply { text = it }) }
            info.supplement?.let { addView(TextView(context).apply { text = it; textSize = 12f }) }
            val link = info.link
            // The link button appears only for a non-empty link and is labelled with linkText, or
            // with the link itself when that is null.
            if (!link.isNullOrEmpty()) {
                addView(Button(context).apply {
                    text = info.linkText ?: link
                    setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
                })
            }
            addView(Button(context).apply {
                setText(android.R.string.ok)
                setOnClickListener { finish() }
            })
        }
        setContentView(ScrollView(this).apply { addView(content) })
    }

    /**
     * Runs the callback after each finish call, including those from the OK button and from the
     * subclass.
     */
    override fun finish() {
        super.finish()
        UserInformationDisclosureManager.call()
    }
}
