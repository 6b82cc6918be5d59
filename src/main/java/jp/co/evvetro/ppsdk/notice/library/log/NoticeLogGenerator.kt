/*
 * Builds notice impression and click log records as JSON, stores each through the core log
 * database and then asks the log sender to send real-time logs. Nothing is written until
 * updateState has copied the notice state into enabled; before that, both create methods return at
 * once. Every record takes a number from one counter in shared preferences, so impression and
 * click logs share a single increasing log_idx sequence.
 */
package jp.co.evvetro.ppsdk.notice.library.log

import android.content.Intent
import android.os.HandlerThread

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.consts.PP3NConst.PP_INTENT_NOTIFICATION_ID
import jp.co.evvetro.ppsdk.notice.consts.PP3NConst.PP_INTENT_NOTIFICATION_TRIGGER_EVENT
import jp.co.evvetro.ppsdk.notice.consts.PP3NConst.PP_INTENT_NOTIFICATION_TRIGGER_ID
import jp.co.evvetro.ppsdk.notice.consts.PP3NConst.PP_INTENT_NOTIFICATION_TRIGGER_KIND
import jp.co.evvetro.ppsdk.notice.consts.PP3NConst.PP_INTENT_NOTIFICATION_TRIGGER_TAG_ID
import jp.co.evvetro.ppsdk.notice.consts.PP3NConst.PP_INTENT_NOTIFICATION_URL
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NFrequencyCheckResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeLogGeneratorIF

import org.json.JSONObject

/**
 * sdkContext supplies the log database, the log sender and preferences; noticeContext supplies the
 * notice state.
 */
class NoticeLogGenerator(private val sdkContext: PP3CSDKContextIF, private val noticeContext: PP3NNoticeContextIF):
        PP3NNoticeLogGeneratorIF {

    /**
     * Starts false, so logs requested before the first updateState are dropped.
     */
    private var enabled = false

    /**
     * action is "imp" when noticeFlg is true and "block" otherwise; each optional section is added
     * only when its argument is non-null.
     */
    override fun createNoticeImpLog(
            noticeData: JSONObject,
            appFqCheckResult: PP3NFrequencyCheckResult?,
            noticeFqCheckResult: PP3NFrequencyCheckResult?,
            trigger: JSONObject?,
            callbackBeforePush: JSONObject?,
            noticeFlg: Boolean
    ) {
        if (enabled.not()) {
            return
        }

        //通知表示ログ作成
        val impLogObj = JSONObject()
        impLogObj.put("type", "notice")
        impLogObj.put("time", System.currentTimeMillis())
        impLogObj.put("log_idx",nextLogIndex())
        impLogObj.put("action", if (noticeFlg) "imp" else "block")

        //通知部分セット
        val noticeObj = JSONObject()
        // getInt throws JSONException when "id" is missing or not numeric, and then no log is
        // stored.
        noticeObj.put("id", noticeData.getInt("id"))
        impLogObj.put("notice", noticeObj)

        // トリガー情報
        trigger?.let {
            // Copies only those of the four trigger keys that are present; the trigger section is
            // still added, possibly empty, whenever trigger is non-null.
            val triggerObj = JSONObject()
            if(it.has("kind")) triggerObj.put("kind", it.get("kind"))
            if(it.has("id")) triggerObj.put("id", it.get("id"))
            if(it.has("tag_id")) triggerObj.put("tag_id", it.get("tag_id"))
            if(it.has("event")) triggerObj.put("event", it.get("event"))
            impLogObj.put("trigger", triggerObj)
        }

        // アプリ頻度制限
        appFqCheckResult?.let {
            val appFqLimitObj = JSONObject()
            if(it.ngTimeLimit != null) appFqLimitObj.put("ng_time_limit", it.ngTimeLimit)
            if(it.appDailyPushLimit != null) appFqLimitObj.put("app_daily_push_limit", it.appDailyPushLimit)
            if(it.appPushIntervalLimit != null) appFqLimitObj.put("app_push_interval_limit", it.appPushIntervalLimit)
            if(it.noticePushLimit != null) appFqLimitObj.put("notice_push_limit", it.noticePushLimit)
            if(it.noticePushIntervalLimit != null) appFqLimitObj.put("notice_push_interval_limit", it.noticePushIntervalLimit)
            // Added only if at least one limit was set: with only ngTimeLimit non-null, appfq is
            // {"ng_time_limit":…}; with all null, the key is left out.
            if (appFqLimitObj.length() > 0) impLogObj.put("appfq", appFqLimitObj)
        }

        // 通知頻度制限
        noticeFqCheckResult?.let {
            // This set swaps appPushIntervalLimit for pushAfterOpenLimit; otherwise it is built
            // like appfq.
            val noticeFqLimitObj = JSONObject()
            if(it.ngTimeLimit != null) noticeFqLimitObj.put("ng_time_limit", it.ngTimeLimit)
            if(it.appDailyPushLimit != null) noticeFqLimitObj.put("app_daily_push_limit", it.appDailyPushLimit)
            if(it.noticePushLimit != null) noticeFqLimitObj.put("notice_push_limit", it.noticePushLimit)
            if(it.noticePushIntervalLimit != null) noticeFqLimitObj.put("notice_push_interval_limit", it.noticePushIntervalLimit)
            if(it.pushAfterOpenLimit != null) noticeFqLimitObj.put("push_after_open_limit", it.pushAfterOpenLimit)
            if (noticeFqLimitObj.length() > 0) impLogObj.put("noticefq", noticeFqLimitObj)
        }

        // onNotificationWillPushメソッド
        callbackBeforePush?.let {
            val onNotificationWillPush = JSONObject()
            if (it.has("continue")) onNotificationWillPush.put("continue", it.get("continue"))
            if(it.has("channel_id")) onNotificationWillPush.put("channel_id", it.get("channel_id"))
            if(it.has("channel_label")) onNotificationWillPush.put("channel_label", it.get("channel_label"))
            if(it.has("icon")) onNotificationWillPush.put("icon", it.get("icon"))
            impLogObj.put("callback_before_push", onNotificationWillPush)
        }

        "[PP3NNoticeLogGenerator][createNoticeImpLog]IMP\u30ed\u30B0:$impLogObj"
        // The record is stored first under the "notice" type, and only then is real-time sending
        // triggered.
        sdkContext.logDBAccessor.registerLog("notice", impLogObj.toString(), true)
        sdkContext.logSenderManager.sendRTLogs()
    }

    override fun createNoticeClickLog(noticeData: Intent, urlProcessingFlg: Boolean) {
        if (enabled.not()) {
            return
        }

        //通知押下ログ作成
        val clickLogObj = JSONObject()
        clickLogObj.put("type", "notice")
        clickLogObj.put("time", System.currentTimeMillis())
        clickLogObj.put("log_idx",nextLogIndex())
        clickLogObj.put("action", "click")

        //通知部分セット
        val noticeObj = JSONObject()
        // The id extra is a string parsed with toInt, so a non-numeric value throws
        // NumberFormatException; if the extra is absent, "notice" stays an empty object.
        noticeData.getStringExtra(PP_INTENT_NOTIFICATION_ID)?.let {
            noticeObj.put("id", it.toInt())
        }
        clickLogObj.put("notice", noticeObj)

        // トリガー情報
        val kind = noticeData.getStringExtra(PP_INTENT_NOTIFICATION_TRIGGER_KIND)
        // -1 marks a missing int extra, so a real id or tag id of -1 is left out of the log.
        val id = noticeData.getIntExtra(PP_INTENT_NOTIFICATION_TRIGGER_ID, -1)
        val tagId = noticeData.getIntExtra(PP_INTENT_NOTIFICATION_TRIGGER_TAG_ID, -1)
        val event = noticeData.getStringExtra(PP_INTENT_NOTIFICATION_TRIGGER_EVENT)
        "[PP3NNotificationProcManager][createNoticeClickLog] set local notice:$kind, $id , $tagId, $event"
        // The trigger section is added only if some value is present; for example, kind "x", id
        // -1, tagId 5 and event null give {"kind":"x","tag_id":5}.
        if (kind != null || id != -1 || tagId != -1 || event != null) {
            val triggerObj = JSONObject()
            kind?.let { triggerObj.put("kind", it) }
            if (id != -1) triggerObj.put("id", id)
            if (tagId != -1) triggerObj.put("tag_id", tagId)
            event?.let { triggerObj.put("event", it) }
            clickLogObj.put("trigger", triggerObj)
        }

        // onNotificationDidTapメソッド
        val onNotificationDidTap = JSONObject()
        // callback_after_click is always added, with continue taken from urlProcessingFlg and url
        // only when the extra exists.
        onNotificationDidTap.put("continue", urlProcessingFlg)
        noticeData.getStringExtra(PP_INTENT_NOTIFICATION_URL)?.let { onNotificationDidTap.put("url", it) }
        clickLogObj.put("callback_after_click", onNotificationDidTap)

        "[PP3NNoticeLogGenerator][createNoticeClickLog]CLICK\u30ed\u30B0:$clickLogObj"
        sdkContext.logDBAccessor.registerLog("notice", clickLogObj.toString(), true)
        sdkContext.logSenderManager.sendRTLogs()
    }

    /**
     * enabled keeps the state read at this call; later changes take effect only at the next call.
     */
    override fun updateState(sdkThread: HandlerThread) {
        enabled = noticeContext.noticeStateAccessor.noticeState
    }

    /**
     * Reads the counter under "log_idx" (default 0), adds one, writes it back and returns it, so
     * the first log gets 1 and later logs 2, 3 and so on.
     */
    private fun nextLogIndex(): Int {
        var logIndex = sdkContext.sharePreferenceAccessor.getInt("log_idx", 0)
        logIndex += 1
        sdkContext.sharePreferenceAccessor.putInt("log_idx", logIndex)
        return logIndex
    }

    companion object
}
