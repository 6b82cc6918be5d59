package jp.co.evvetro.ppsdk.notice.util

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

object NotificationUtil {
    /** How long to wait for Firebase to hand out the token. */
    private const val TOKEN_TIMEOUT_SECONDS = 30L

    /**
     * The app's FCM registration token, or null when Firebase has none to give (no Firebase app,
     * no Google Play services, no network). Blocks; not for the main thread.
     */
    fun getFcmToken(context: Context, sdkContext: PP3CSDKContextIF): String? {
        return try {
            Tasks.await(FirebaseMessaging.getInstance().token, TOKEN_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: Exception) {
            sdkContext.debugLogGenerator.generateDebugLog("debug", "FCMトークン取得失敗 ${context.packageName}", e)
            null
        }
    }
}
