package jp.co.evvetro.ppsdk.notice.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController

/**
 * Receives the tap on a notice's notification below Android 12 (from 12 on the app's activity
 * for the click action gets it). The click handling waits for the app's receiver, which runs on
 * the main thread, so it runs on a thread of its own.
 */
@OptIn(ExperimentalUnsignedTypes::class)
class PP3NNoticeOpenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        Thread {
            try {
                PP3NNoticeController.getInstance().onNotificationClick(intent)
            } catch (e: Exception) {
                // SDK not initialised: the tap is dropped
            } finally {
                pending.finish()
            }
        }.start()
    }
}
