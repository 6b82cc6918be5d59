/*
 * Opens the user-information disclosure screens and runs a completion callback, keeping that
 * callback, a flag and a weak reference to an Activity as shared global fields. The WebView screen
 * opens at once with a URL extra. The dialog and lower-half screens first wait for
 * DisclosureModel.loadInfo to deliver the parsed data, then start their Activity with it and
 * switch off the transition animation. call() resets the flag and the Activity reference before it
 * invokes the callback.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure

import android.app.Activity
import android.content.Intent
import java.lang.ref.WeakReference
import jp.co.evvetro.ppsdk.core.user_information_disclosure.model.DisclosureModel
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureDialogActivity
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureLowerHalfActivity
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureWebViewActivity

object UserInformationDisclosureManager {

    /** アプリから処理完了を通知するコールバック  */
    @JvmField
    var callback: (() -> Unit)? = null

    /** コールバックを実行したかどうかを判定するフラグ  */
    @JvmField
    var flag: Boolean = false

    /** 画面遷移したActivityを保持  */
    @JvmField
    var context: WeakReference<Activity>? = null

    /**
     * コールバックメソッドを呼び出す
     */
    @JvmStatic
    @JvmName("call")
    fun call() {
        // Any exception thrown by the callback is caught and dropped, so callers of call() never
        // see it.
        try {
            // コールバックが登録されているか確認
            val callback = callback ?: return
            // フラグを初期化
            UserInformationDisclosureManager.flag = false
            // Only the flag and Activity reference are reset; the callback stays registered, so a
            // later call() runs it again.
            this.context = null
            // コールバックを実行
            callback()
        } catch (_: Exception) {
        }
    }

    /**
     * 詳細説明画面(WebView)を表示する
     */
    @JvmStatic
    fun openWebViewActivity(context: Activity, urlPath: String) {
        // WebViewのActivityを開く
        val intent = Intent(context, PP3CUserInformationDisclosureWebViewActivity::class.java)
        intent.putExtra("INTENT_KEY_HTML_URL_PATH", urlPath)
        context.startActivity(intent)
    }

    /**
     * 詳細説明画面(ダイアログ)を表示する
     */
    @JvmStatic
    fun openDialogActivity(context: Activity, model: DisclosureModel) {
        // データ(JSON)の内容を取得
        model.loadInfo { dataEntity ->
            val intent = Intent(context, PP3CUserInformationDisclosureDialogActivity::class.java)
            // データ(エンティティ)を渡す
            intent.putExtra("INTENT_KEY_DATA_ENTITY", dataEntity)
            // This runs only when loadInfo calls back, on the main dispatcher after the fetch
            // ends. If the model's type is WebView, loadInfo returns without calling back, so no
            // dialog opens.
            context.startActivity(intent)
            // Activity遷移アニメーションを無効化
            context.overridePendingTransition(0, 0)
        }
    }

    /**
     * 詳細説明画面(画面下半分)を表示する
     */
    @JvmStatic
    fun openCustomActivity(context: Activity, model: DisclosureModel) {
        // データ(JSON)の内容を取得
        model.loadInfo { dataEntity ->
            val intent = Intent(context, PP3CUserInformationDisclosureLowerHalfActivity::class.java)
            // データ(エンティティ)を渡す
            intent.putExtra("INTENT_KEY_DATA_ENTITY", dataEntity)
            // This is the same deferred start as the dialog. The lambda holds the Activity
            // strongly until the fetch finishes.
            context.startActivity(intent)
            // Activity遷移アニメーションを無効化
            context.overridePendingTransition(0, 0)
        }
    }
}
