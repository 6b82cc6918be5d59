package jp.co.evvetro.ppsdk.notice

import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController

/**
 * What the app hands to the notice library: its FirebaseMessagingService callbacks and the
 * notification tap (the activity for the click action).
 */
@OptIn(ExperimentalUnsignedTypes::class)
object PPNoticeManager {

    /** FCM dropped pending messages; the library keeps none, so there is nothing to do. */
    @JvmStatic
    fun onDeletedMessages() {
    }

    /** A push message: a notice to show (serverPush) or a detection to run (insidePush). */
    @JvmStatic
    fun onMessageReceived(context: Context, remoteMessage: RemoteMessage) {
        // builds the SDK if the process was started for this message without it
        PPSDKManager.sharedManager(context)
        PP3NNoticeController.getInstance().onMessageReceived(remoteMessage)
    }

    /** Upstream messages are not used by the library. */
    @JvmStatic
    fun onMessageSent(msgId: String) {
    }

    /** The FCM token changed: the library fetches it and stores it as the device token. */
    @JvmStatic
    fun onNewToken() {
        PP3NNoticeController.getInstance().onNewToken()
    }

    /** Upstream messages are not used by the library. */
    @JvmStatic
    fun onSendError(msgId: String, exception: Exception) {
    }

    /** The tap on a notice's notification (from Android 12). */
    @JvmStatic
    fun onNoticeClick(intent: Intent) {
        PP3NNoticeController.getInstance().callNotificationClick(intent)
    }
}
