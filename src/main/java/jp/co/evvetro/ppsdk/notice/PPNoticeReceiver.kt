package jp.co.evvetro.ppsdk.notice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Subclasses decide whether a notice is shown and whether its URL is used, and the answer is sent
 * back as the broadcast result code.
 */
abstract class PPNoticeReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Broadcast action for notice messages.
         */
        const val PP_CHECK_MESSAGE_ACTION = "jp.evvetro.ppsdk3.android.notice.message"

        /**
         * No display required.
         */
        const val NO_DISPLAY_REQUIRED: Int = -1

        /**
         * Display required.
         */
        const val DISPLAY_REQUIRED: Int = 0

        /**
         * Ignore URL.
         */
        const val URL_IGNORE: Int = -1

        /**
         * Do not ignore URL.
         */
        const val URL_NOT_IGNORE: Int = 0
    }

    /**
     * The result code is set only for the two known message types. A null intent or any other type
     * leaves it untouched. The result code reaches the sender only for an ordered broadcast.
     */
    override fun onReceive(context: Context?, intent: Intent?) {

        "[PP3NNoticeReceiver][onReceive] intent: ${intent}"
        if (intent == null) {
            return
        }

        // メッセージタイプチェック
        when (intent.getStringExtra("messageType")) {
            "onNotificationWillPush" -> {
                val notification = PPNotice()
                notification.id = intent.getStringExtra("notification_id")
                notification.title = intent.getStringExtra("notification_title")
                notification.message = intent.getStringExtra("notification_message")
                notification.data = intent.getStringExtra("notification_data")
                notification.url = intent.getStringExtra("notification_url")

                // The channel is passed alongside the notice and is never stored on it.
                if (noticeWillPush(context, notification, intent.getStringExtra("notification_ch"))){
                    setResultCode(DISPLAY_REQUIRED)
                } else {
                    setResultCode(NO_DISPLAY_REQUIRED)
                }
            }
            "onNotificationDidTap" -> {
                // The tap payload is not read for data, so notice.data is always null here.
                val notification = PPNotice()
                notification.id = intent.getStringExtra("notification_id")
                notification.title = intent.getStringExtra("notification_title")
                notification.message = intent.getStringExtra("notification_message")
                notification.url = intent.getStringExtra("notification_url")

                // The display constants share values with URL_NOT_IGNORE (0) and URL_IGNORE (-1),
                // so true here also reads as "use the URL", as documented on noticeDidClick.
                if (noticeDidClick(context, notification)){
                    setResultCode(DISPLAY_REQUIRED)
                } else {
                    setResultCode(NO_DISPLAY_REQUIRED)
                }
            }
        }
    }

    /**
     * Notice registration.
     *
     * @param context
     * @param notice Notice to be registered.
     * @param channel Channel value used for notification distribution.
     * @return false to stop notice registration to the OS, otherwise true.
     */
    abstract fun noticeWillPush(context: Context?, notice: PPNotice, channel: String?) :Boolean

    /**
     * Process when notice is clicked.
     *
     * @param context
     * @param notice Clicked notice.
     * @return false to ignore the URL specified in [notice], otherwise true.
     */
    abstract fun noticeDidClick(context: Context?, notice: PPNotice) :Boolean
}
