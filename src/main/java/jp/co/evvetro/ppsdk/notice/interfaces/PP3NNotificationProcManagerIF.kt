/*
 * Contract for handling incoming FCM remote messages. updateState refreshes state on the SDK
 * thread, and onRemotePushNotification may throw on package lookup, interruption or JSON errors.
 */
package jp.co.evvetro.ppsdk.notice.interfaces

import android.content.pm.PackageManager
import android.os.HandlerThread

import com.google.firebase.messaging.RemoteMessage

import org.json.JSONException

interface PP3NNotificationProcManagerIF {

    /**
     * ステート更新
     * */
    fun updateState(sdkThread: HandlerThread)

    /**
     * リモートプッシュ通知受信時処理
     */
    @Throws(PackageManager.NameNotFoundException::class, InterruptedException::class, JSONException::class)
    fun onRemotePushNotification(remoteMessage: RemoteMessage)

}
