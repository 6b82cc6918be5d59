/*
 * Decides whether to show a notice for a local detection event or an FCM message, then posts it to
 * the status bar and records an impression. Local events come through the callback set in init and
 * run onLocalPushNotification. That flow checks the stored notice's publish window, its segment,
 * POI and group conditions, then the app-level and notice-level frequency caps, stopping at the
 * first failure. Both paths then send an ordered broadcast to the host app and wait on
 * PushCheckReceiver's latch to learn whether the app vetoed the notice. The noticeEnabled flag,
 * written only by updateState, gates both entry points.
 */
package jp.co.evvetro.ppsdk.notice.notification

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.RemoteMessage

import java.util.Date
import java.util.UUID
import java.util.concurrent.CountDownLatch

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.consts.PP3NConst
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NFrequencyCheckResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNotificationProcManagerIF
import jp.co.evvetro.ppsdk.notice.util.DateUtil
import jp.co.evvetro.ppsdk.notice.util.JsonParser

import kotlin.ExperimentalUnsignedTypes

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the enable flag and the two SDK contexts; the other members reach logging, settings, the
 * notice DB accessors and the frequency controller through these contexts.
 */
@ExperimentalUnsignedTypes
class NotificationProcManager(
    private val sdkContext: PP3CSDKContextIF,
    private val noticeContext: PP3NNoticeContextIF,
):
    PP3NNotificationProcManagerIF {

    /**
     * Starts false and changes only when updateState copies the stored state. While it is false,
     * both onLocalPushNotification and onRemotePushNotification write one debug log and return
     * before doing any work.
     */
    private var noticeEnabled: Boolean = false

    init {
        // Registered once per instance. Each notice-type event runs the companion's local flow
        // with this instance as self. Any exception thrown there is swallowed here, including a
        // JSONException from a malformed notice or a NumberFormatException from a non-numeric id,
        // so that event shows nothing and may leave no impression log.
        sdkContext.detectNoticeManager.setEvent(PP3CLibraryRelayDataEntity.EventType.notice) {entity ->
            try {
                onLocalPushNotification(this, entity)
            } catch (e: Exception) {
                // 通知タイプ処理コールバック処理エラーは無視
            }
        }
    }

    // アイコン情報取得（アイコン名，アイコンID）
    private fun getIconInfo(): Pair<String, Int> {
        // 通知バーアイコン取得
        val context = sdkContext.applicationContext
        val packageManager = sdkContext.applicationContext.packageManager

        // Starting values are an empty name and id 0. The name stays empty whenever the configured
        // icon cannot be used, because the fallback below sets only the id.
        var iconId = 0
        var iconName = ""
        var noticeBarIconFlag = true

        // Reading the setting or resolving its entry name may throw a RuntimeException, such as
        // Resources.NotFoundException for an unknown id. Either failure switches to the app icon.
        try {
            iconId = sdkContext.appSettingAccessor.noticeIcon
            iconName = sdkContext.applicationContext.resources.getResourceEntryName(iconId)
        } catch (e: RuntimeException) {
            noticeBarIconFlag = false
        }

        if (!noticeBarIconFlag) {
            // アプリアイコン取得
            val applicationInfo = packageManager.getPackageInfo(context.packageName, 0).applicationInfo
            // Fallback is the host app's own icon, so the pair becomes ("", that id). If that is
            // also 0, pushNotification skips notify.
            iconId = applicationInfo!!.icon
        }
        // The first value fills the "icon" field of impression logs; the second is the small icon
        // of the posted notification.
        return Pair(iconName, iconId)
    }

    // プッシュ通知処理
    private fun pushNotification(noticeId: String,
                                 contentMap: Map<String, String>,
                                 localNotice: PP3CLibraryRelayDataEntity.NoticeDataEntity?) {
        // On Android 12 (S) and later, the tap target is an activity reached by this implicit
        // action, limited to the host package. Below that, it is the PP3NNoticeOpenReceiver
        // broadcast receiver.
        val intent: Intent?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = Intent("jp.co.evvetro.ppsdk.notice.action.PP_NOTICE_CLICK")
            intent.setPackage(sdkContext.applicationContext.packageName)
        } else {
            intent = Intent(sdkContext.applicationContext, PP3NNoticeOpenReceiver::class.java)
        }

        // These extras let the tap handler recognise an SDK notification and recover its id, url,
        // title and message. A key missing from contentMap becomes a null extra.
        intent.putExtra("pp3_notification_flg", true)
        intent.putExtra("notification_id", noticeId)
        intent.putExtra("notification_url", contentMap["url"])
        intent.putExtra("notification_title", contentMap["title"])
        intent.putExtra("notification_message", contentMap["message"])

        // A fresh random UUID is generated on every call, so each posted notification carries its
        // own action id.
        intent.putExtra("jp.evvetro.ppsdk3.android.notice.notification_action_id", UUID.randomUUID().toString())

        // Server pushes pass no local entity and are tagged as "time" triggers. Local notices pass
        // their trigger kind, ids and event name instead.
        if (localNotice == null) {
            intent.putExtra("trigger_kind", "time")
        } else {
            intent.putExtra("trigger_kind",   localNotice.triggerKind.name)
            intent.putExtra("trigger_id",     localNotice.triggerId)
            intent.putExtra("trigger_tag_id", localNotice.triggerTagId)
            intent.putExtra("trigger_event",  localNotice.triggerEvent.name)
        }

        // The request code is the numeric notice id, so noticeId must parse as an Int or toInt
        // throws NumberFormatException. FLAG_ONE_SHOT limits the PendingIntent to one use.
        // FLAG_IMMUTABLE is added only on S and later.
        val pIntent: PendingIntent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pIntent = PendingIntent.getActivity(
                sdkContext.applicationContext,
                noticeId.toInt(),
                intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            pIntent = PendingIntent.getBroadcast(
                sdkContext.applicationContext,
                noticeId.toInt(),
                intent,
                PendingIntent.FLAG_ONE_SHOT
            )
        }

        // プッシュアイコン IDを取得
        val iconId = getIconInfo().second

        // The same channel id is used here, for the channel created below and in the impression
        // logs. The defaults flags apply the system sound and vibration, and auto-cancel removes
        // the notification once it is tapped.
        val builder = NotificationCompat.Builder(sdkContext.applicationContext, "jp.evvetro.ppsdk3.android.notice.ChannelId")
        builder.setTicker(contentMap["title"])
        builder.setContentTitle(contentMap["title"])
        builder.setContentText(contentMap["message"])
        builder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
        builder.setContentIntent(pIntent)
        builder.setSmallIcon(iconId)
        builder.setAutoCancel(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("jp.evvetro.ppsdk3.android.notice.ChannelId")
        }

        val notification = builder.build()
        val notificationManager: NotificationManager = sdkContext.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later, a notification posted to a channel that does not exist is not shown,
            // so the channel is created here before notify. An existing channel keeps its stored
            // name and settings, because creation is skipped.
            val channel = notificationManager.getNotificationChannel("jp.evvetro.ppsdk3.android.notice.ChannelId")
            if (channel == null) {
                // チャンネル名（未設定時はアプリ名＋「からのお知らせ」）
                var label = ""
                // The channel name comes from settings. If reading it throws, the name is the
                // app's label resource, or its non-localized label when labelRes is 0, followed by
                // "からのお知らせ". This is the same rule getChannelLabel uses.
                try {
                    label = sdkContext.appSettingAccessor.noticeLabel
                } catch (e: RuntimeException) {
                    val appContext = sdkContext.applicationContext
                    val applicationInfo = appContext.applicationInfo
                    val stringId = applicationInfo.labelRes
                    label = if (stringId == 0) {
                        applicationInfo.nonLocalizedLabel.toString()
                    } else {
                        appContext.getString(stringId)
                    }
                    label += "からのお知らせ"
                }
                val nc = NotificationChannel("jp.evvetro.ppsdk3.android.notice.ChannelId", label, NotificationManager.IMPORTANCE_DEFAULT)
                // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
                nc.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
                notificationManager.createNotificationChannel(nc)
            }
        }
        // Id 0 means neither the configured icon nor the app icon was found, so notify is skipped.
        // The posted id is the numeric notice id plus PP3NConst.PP_NOTIFICATION_OVER_FLOW; for
        // example, notice "12" is posted as 12 plus that constant.
        if (iconId != 0) {
            notificationManager.notify(noticeId.toInt() + PP3NConst.PP_NOTIFICATION_OVER_FLOW, notification)
        }

        // Looks in the status bar for the id just posted. If it is absent, because notify was
        // skipped or the system dropped the notification, a debug log records the notice id and
        // icon id.
        var existsNotification = false
        notificationManager
            .activeNotifications
            .let {
                for (statusBarNotice in it) {
                    if (statusBarNotice.id == noticeId.toInt() + PP3NConst.PP_NOTIFICATION_OVER_FLOW) {
                        existsNotification = true
                        break
                    }
                }
            }
        if (!existsNotification) {
            sdkContext.debugLogGenerator.generateDebugLog( "debug", "通知非生成[noticeId = $noticeId, iconID = $iconId]", null )
        }
    }

    /**
     * Builds the three JSON parts of a local impression log: the notification id, the trigger that
     * fired it, and channel details, with "continue" taken from disp. The end flag is passed
     * separately. Either frequency result is null when the flow stopped before that check.
     */
    private fun logNoticeImpression(
        localNotice: PP3CLibraryRelayDataEntity.NoticeDataEntity,
        appFrequencyResult: PP3NFrequencyCheckResult?,
        noticeFrequencyResult: PP3NFrequencyCheckResult?,
        disp: Boolean, end: Boolean,
    ) {
        val id = JSONObject()
        id.put("id", localNotice.notificationId)

        val trigger = JSONObject()
        trigger.put("kind",     localNotice.triggerKind)
        trigger.put("id",       localNotice.triggerId)
        trigger.put("tag_id",   localNotice.triggerTagId)
        trigger.put("event",    localNotice.triggerEvent)

        val channel = JSONObject()
        channel.put("continue",         disp)
        channel.put("channel_id",       "jp.evvetro.ppsdk3.android.notice.ChannelId")
        // Label and icon name are recomputed with the same fallbacks used when the notification
        // was built, so an empty icon name means the app icon was used.
        channel.put("channel_label",    getChannelLabel())
        channel.put("icon",             getIconInfo().first)

        noticeContext.noticeLogGenerator.createNoticeImpLog(id, appFrequencyResult, noticeFrequencyResult, trigger, channel, end)
    }

    // プッシュ送信直前受信処理
    private class PushCheckReceiver(private val sdkContext: PP3CSDKContextIF) : BroadcastReceiver() {
        /**
         * The sending thread blocks on this latch until onReceive runs once as the final receiver
         * of the ordered broadcast. resultOk is read only after await returns.
         */
        val latch = CountDownLatch(1)
        var resultOk = false

        override fun onReceive(context: Context?, intent: Intent?) {
            sdkContext.debugLogGenerator.generateDebugLog( "debug", "プッシュ前コールバック(アプリ→通知Lib)", null )
            // resultCode holds whatever the app's receivers left in the ordered chain. The sender
            // starts it at 1, which differs from Activity.RESULT_OK (-1). So a notice is vetoed
            // only if an app receiver sets RESULT_OK; with no app receiver, the code stays 1 and
            // the notice is shown.
            if (resultCode == Activity.RESULT_OK) {
                // アプリ側で RESULT_OK が設定された場合は通知しない
                resultOk = true
            }
            // Counted down in every case, so the waiting thread always resumes.
            latch.countDown()
        }
    }

    companion object {
        // セグメントチェック処理
        private fun NotificationProcManager.checkSegment(segment: JSONArray): Boolean {
            // セグメント情報を取得
            val segmentArray = arrayListOf<NoticeSegment>()
            // Each element is an object whose "andor" key sets the mode and whose other keys hold
            // arrays of accepted values. For example, {"andor":…, "sk_gender":["m"],
            // "sk_age":["20","30"]} becomes a segment with keys gender and age. On a parse error,
            // segments finished so far are kept and the one being filled is dropped.
            try {
                val jsonArraySize = segment.length()
                if (jsonArraySize > 0) {
                    for (i in 0 until (jsonArraySize)) {
                        val jsonObject = segment.getJSONObject(i)
                        val noticeSegment = NoticeSegment()
                        val iterator = jsonObject.keys()
                        while (iterator.hasNext()) {
                            val jsonKey = iterator.next()
                            if (jsonKey == "andor") {
                                noticeSegment.andOr = jsonObject.getString("andor")
                                continue
                            }
                            // replace strips every "sk_" in the key, not only a leading one. Keys
                            // without it are used unchanged.
                            val key = jsonKey.replace("sk_", "")
                            if (jsonObject.has(jsonKey)) {
                                val array = jsonObject.getJSONArray(jsonKey)
                                noticeSegment[key] = JsonParser.toStringArray(array)
                            }
                        }
                        segmentArray.add(noticeSegment)
                    }
                }
            } catch (e: Exception) {
                // 解析エラー時はそれまでに取得した条件で判定
            }

            // OR条件のとき、いずれかのセグメント条件が一致すれば true
            // AND条件のとき、すべてのセグメント条件が一致すれば true
            if (segmentArray.size == 0) {
                // セグメント条件なし
                return true
            }

            // ユーザーセグメント情報の取得
            val segmentInfo = sdkContext.userDataManager?.getUserSegmentAll()

            // セグメント情報なし
            if (segmentInfo == null || segmentInfo.size == 0) {
                // Conditions exist but the user has no segment data, so no segment can match.
                return false
            }

            // セグメント情報チェック
            for (noticeSegment in segmentArray) {
                // A key hits when the user's single value for it equals one of the listed values.
                // When isAndCondition() is false, one hit matches the segment; when it is true,
                // every key must hit. Example in AND mode with user {gender:"m", age:"30"}: gender
                // gives 1 of 2 and age gives 2 of 2, so the result is true. With age "40", the
                // count stays at 1 and the next segment is tried.
                var conditionHitCount = 0
                for ((key, value) in noticeSegment) {
                    val userSegmentString = segmentInfo[key]
                    var hit = false
                    for (segmentElement in value) {
                        // A key the user lacks can never hit. In AND mode the scan over its values
                        // stops at once; in OR mode the loop simply runs out.
                        if (userSegmentString == null) {
                            if (noticeSegment.isAndCondition()) {
                                // AND条件の場合、1つでも不一致があれば非発動
                                break
                            }
                        } else if (userSegmentString == segmentElement) {
                            hit = true
                            break
                        }
                    }
                    if (hit) {
                        if (!noticeSegment.isAndCondition()) {
                            // OR条件の場合、1つでも一致があれば表示
                            return true
                        }
                        // AND条件の場合、すべて一致で表示
                        conditionHitCount++
                        if (noticeSegment.isAndCondition() && conditionHitCount == noticeSegment.keys.size) {
                            // The first matching segment returns true. Segments are alternatives,
                            // so a miss in one does not stop later ones from matching.
                            return true
                        }
                    }
                }
            }
            // No segment matched, which includes segments that had no value keys at all.
            return false
        }

        // POI チェック
        private enum class PoiType {
            /**
             * The type strings in each POI condition are compared with these names exactly, so
             * "HOME" matches but "home" does not.
             */
            HOME,
            WORK,
            OTHER,
        }
        /**
         * Returns true when there are no conditions. Returns false when user info is missing or
         * holds no home, work or other list. Otherwise it returns true as soon as a condition
         * names a type whose user list contains its geoareatag_id. Example:
         * {"POI":["HOME","WORK"],"geoareatag_id":"g1"} matches a user whose work list holds "g1".
         * A missing or mistyped key throws JSONException out of this method.
         */
        private fun NotificationProcManager.checkPoi(poiArray: JSONArray): Boolean {
            if(poiArray.length() == 0) {
                // 条件がなければ一致
                return true
            }
            // ユーザーPOI情報取得
            val noticeUserInfo = noticeContext.noticeUserInfoAccessor.getUserInfo() ?: return false
            val home = noticeUserInfo.home
            val work = noticeUserInfo.work
            val other = noticeUserInfo.other

            if (home == null && work == null && other == null) {
                return false
            }

            val jsonArraySize = poiArray.length()
            if (jsonArraySize > 0) {
                for (i in 0 until (jsonArraySize)) {
                    val jsonObject = poiArray.getJSONObject(i)
                    val typeArray = JsonParser.toStringArray(jsonObject.getJSONArray("POI"))
                    val poiId = jsonObject.getString("geoareatag_id")

                    for (typeName in typeArray) {
                        if (typeName == PoiType.HOME.name && home != null) {
                            for (poiIdElement in home) {
                                if (poiIdElement == poiId) {
                                    return true
                                }
                            }
                        }
                        if (typeName == PoiType.WORK.name && work != null) {
                            for (poiIdElement in work) {
                                if (poiIdElement == poiId) {
                                    return true
                                }
                            }
                        }
                        if (typeName == PoiType.OTHER.name && other != null) {
                            for (poiIdElement in other) {
                                if (poiIdElement == poiId) {
                                    return true
                                }
                            }
                        }
                    }
                }
            }
            return false
        }

        // グループプチェック（いずれかのグループが一致）
        private fun NotificationProcManager.checkGroupId(groupArray: JSONArray): Boolean {
            if(groupArray.length() == 0) {
                // 条件がなければ一致
                return true
            }

            // 条件1：いずれかのグループ条件に一致している
            // 条件2：グループ条件で定義されているグループIDすべてにユーザーが属していること
            val noticeUserInfo = noticeContext.noticeUserInfoAccessor.getUserInfo() ?: return false
            // Each element of groupArray is itself an array of group ids. The user must belong to
            // every id in at least one of these arrays.
            val noticeGroup = noticeUserInfo.memberGroupId ?: return false

            // 通知条件のグループ内で一致数チェック
            val jsonArraySize = groupArray.length()
            if (jsonArraySize > 0) {
                for (i in 0 until (jsonArraySize)) {
                    val jsonArray = groupArray.getJSONArray(i)
                    val groupIdArray = JsonParser.toStringArray(jsonArray)
                    // Counts the ids of this array that appear in the user's groups; each id adds
                    // at most 1.
                    var matchCount = 0
                    for (groupId in groupIdArray) {
                        for (targetElement in noticeGroup) {
                            if (targetElement == groupId) {
                                // 条件を持つグループにユーザーが属しているかを確認
                                matchCount++
                                break
                            }
                        }
                        // Checked after each id, so it succeeds only once the array's last id has
                        // matched. Example: [["A","B"],["C"]] with user groups [B, C]: A misses, B
                        // gives 1 of 2, then C gives 1 of 1 and returns true. An empty inner array
                        // never reaches this check.
                        if(matchCount == groupIdArray.size) {
                            return true
                        }
                    }
                }
            }
            return false
        }

        // ローカル通知処理
        fun onLocalPushNotification( self: NotificationProcManager, detectDataEntity: PP3CLibraryRelayDataEntity) {
            // Returns without an impression log when notices are disabled, when the relay entity
            // has no notice data, or when the notice DB has no record for its id.
            self.sdkContext.debugLogGenerator.generateDebugLog( "debug", "ローカル通知処理開始", null )

            // 通知処理キャンセル(全体通知OFF)
            if (!self.noticeEnabled) {
                self.sdkContext.debugLogGenerator.generateDebugLog( "debug", "ローカル通知処理中断(ステータス)", null )
                return
            }

            val noticeEntity = detectDataEntity.getNoticeDataEntity() ?: return

            // 通知データ取得
            val localNotice: PP3NNoticeDBEntity = self.noticeContext.noticeDBAccessor
                .getNoticeDataByNoticeID(noticeEntity.notificationId) ?: return

            var publishStart: String?
            var publishEnd: String?

            var noticeFrequencyCheckResult: PP3NFrequencyCheckResult? = null
            var appFrequencyCheckResult: PP3NFrequencyCheckResult? = null

            // disp and end record, for the impression log, whether the notice went ahead and
            // whether processing reached a final state. Both stay false on every early break.
            var disp = false
            var end = false
            // 最後まで処理した場合のみ終了ログを出力
            var completed = false
            // The do/while(false) block runs once. Each break jumps straight to the impression log
            // with the values set so far, so from here on every outcome is logged, including
            // out-of-window notices and failed conditions.
            do {
                // getString throws JSONException when publish_start, publish_end or type is
                // missing. That exits the method without an impression log.
                val localNoticeData = JSONObject( localNotice.noticeData )

                publishStart = localNoticeData.getString("publish_start")
                publishEnd = localNoticeData.getString("publish_end")

                val publishStartMillisUntil = DateUtil.getMillisUntil(
                    publishStart,
                    "yyyy-MM-dd HH:mm:ss"
                )
                val publishEndMillisUntil = DateUtil.getMillisUntil(
                    publishEnd,
                    "yyyy-MM-dd HH:mm:ss"
                )
                // The result of getMillisUntil is read as milliseconds until that time. A start up
                // to 59000 ahead still counts as live; for example, 30 s ahead gives 30000 and
                // passes, while 2 min ahead gives 120000 and breaks. An end already past gives 0
                // or less and breaks.
                if (publishStartMillisUntil > 59000L || publishEndMillisUntil <= 0) {
                    self.sdkContext.debugLogGenerator.generateDebugLog(
                        "debug",
                        "通知掲載期間外[$publishStart - $publishEnd]：通知ID＝${noticeEntity.notificationId}",
                        null
                    )
                    break
                }

                // Checks run in the order segments, POI, group; a key absent from conditions is
                // not checked. A failed check breaks with both frequency results still null.
                if (localNoticeData.has("conditions")) {

                    val conditions = localNoticeData.getJSONObject( "conditions" )
                    if (conditions.has("segments")) {
                        // セグメント条件チェック
                        if (!self.checkSegment(conditions.getJSONArray( "segments" ))) {
                            self.sdkContext.debugLogGenerator.generateDebugLog(
                                "debug",
                                "ローカル通知処理中断(セグメント条件不一致)",
                                null
                            )
                            disp = false
                            end = false
                            break
                        }
                    }
                    if (conditions.has("poi")) {
                        // POI条件チェック
                        if(!self.checkPoi(conditions.getJSONArray( "poi" ))) {
                            self.sdkContext.debugLogGenerator.generateDebugLog(
                                "debug",
                                "ローカル通知処理中断(POI条件不一致)",
                                null
                            )
                            disp = false
                            end = false
                            break
                        }
                    }
                    if (conditions.has( "group" )) {
                        // グループ条件チェック
                        if(!self.checkGroupId(conditions.getJSONArray( "group" ))) {
                            self.sdkContext.debugLogGenerator.generateDebugLog(
                                "debug",
                                "ローカル通知処理中断(グループ条件不一致)",
                                null
                            )
                            disp = false
                            end = false
                            break
                        }
                    }
                }

                // フリークエンシーチェック（アプリ）
                val now = Date()
                // The app-wide cap is checked first, and its result is kept for the log even when
                // it fails. On that failure, noticeFrequencyCheckResult stays null.
                appFrequencyCheckResult = self.noticeContext.frequencyController.checkAppFrequency(noticeEntity.notificationId, now)
                if (!appFrequencyCheckResult.checkResult) {
                    // フリークエンシー非通過（アプリ）
                    self.sdkContext.debugLogGenerator.generateDebugLog(
                        "debug",
                        "APPフリークエンシーチェックにより非表示：通知ID＝${noticeEntity.notificationId}",
                        null
                    )
                    end = false
                    break
                }

                if(localNoticeData.has("frequency")) {
                    // フリークエンシー条件定義あり
                    val frequencySetting = localNoticeData.getJSONObject( "frequency" )
                    // The notice-level cap applies only when the notice defines "frequency". Both
                    // checks use the same now. This call takes the DB record's noticeID rather
                    // than the entity's notificationId.
                    noticeFrequencyCheckResult = self.noticeContext.frequencyController.checkNoticeFrequency(localNotice.noticeID, frequencySetting, now )
                    if( !noticeFrequencyCheckResult.checkResult ) {
                        // 通知フリークエンシー非通過
                        self.sdkContext.debugLogGenerator.generateDebugLog(
                            "debug",
                            "通知フリークエンシーチェックにより非表示：通知ID＝${noticeEntity.notificationId}",
                            null
                        )
                        end = false
                        break
                    }
                }

                // 通知(Lib→アプリ：送信通知前の受信)
                val willPushReceiver = PushCheckReceiver(self.sdkContext)

                // Lib→APP 送信準備前ディスパッチ
                val sendIntent = Intent("jp.evvetro.ppsdk3.android.notice.message")
                sendIntent.let { it ->
                    it.putExtra("messageType", "onNotificationWillPush")
                    it.putExtra("notification_id", noticeEntity.notificationId.toString())
                    // optString supplies "" for absent keys, so this broadcast carries empty
                    // strings rather than nulls.
                    it.putExtra("notification_title", localNoticeData.optString("title", ""))
                    it.putExtra("notification_message", localNoticeData.optString("message", ""))
                    it.putExtra("notification_data", localNoticeData.optString("data", ""))
                    it.putExtra("notification_url", localNoticeData.optString("url", ""))
                    it.putExtra("notification_ch", "jp.evvetro.ppsdk3.android.notice.ChannelId")
                    it.setPackage(self.sdkContext.applicationContext.packageName)
                }

                // The result receiver runs on this dedicated thread rather than the thread that
                // blocks in await below, so countDown can happen while this thread waits. The
                // thread is quit once the result is in.
                val receiveHandlerThread = HandlerThread("PPSDK3N:NoticeController_ClickCheckWait")
                receiveHandlerThread.start()
                val receiveHandler = Handler(receiveHandlerThread.looper)
                // No permission is required, the initial result code is 1, and the initial data
                // and extras are null.
                self.sdkContext.applicationContext.sendOrderedBroadcast(
                    sendIntent,
                    null,
                    willPushReceiver,
                    receiveHandler,
                    1,
                    null,
                    null
                )

                // 受信完了待ち（レシーバでカウントダウン）
                willPushReceiver.latch.await()

                receiveHandlerThread.quit()

                // disp is true unless the app set RESULT_OK.
                disp = !willPushReceiver.resultOk

                // This impression event goes to the notice event DB. It is registered for every
                // non-vetoed notice, and for data notices even when vetoed.
                val data = PP3NNoticeEventDBEntity()
                data.noticeID = noticeEntity.notificationId
                data.noticeAction = "imp"

                // "data" notices never reach the status bar. The impression is registered and end
                // is set true even if the app vetoed, in which case disp stays false.
                if (localNoticeData.getString("type") == "data") {
                    // データ通知タイプの場合（通知バー表示なし）
                    // インプレッション登録
                    self.noticeContext.noticeEventDBAccessor.registerNoticeEventData(data)
                    end = true
                } else if (!disp) {
                    // A vetoed non-data notice is neither shown nor registered.
                    disp = false
                    end = false
                } else {
                    // Only "notification_bar" posts a notification; any other non-data type still
                    // registers an impression and logs disp true. Here getString throws if title,
                    // message or url is absent, unlike the optString calls above.
                    if (localNoticeData.getString("type") == "notification_bar") {
                        // 通知バー表示
                        val map = HashMap<String,String>().apply {
                            put("title", localNoticeData.getString("title"))
                            put("message", localNoticeData.getString("message"))
                            put("url", localNoticeData.getString("url"))
                        }

                        // The posted notification id comes from the DB record's noticeID, while
                        // the event and the log use the entity's notificationId.
                        self.pushNotification(localNotice.noticeID.toString(), map, noticeEntity)
                    }

                    // インプレッション登録
                    self.noticeContext.noticeEventDBAccessor.registerNoticeEventData(data)

                    disp = true
                    end = true
                }
                // Set only when the block runs to its last line without a break.
                completed = true
            } while (false)

            // インプレッションログ作成
            self.logNoticeImpression(noticeEntity, appFrequencyCheckResult, noticeFrequencyCheckResult, disp, end)

            // The end log marks only runs that reached the last step.
            if (completed) {
                self.sdkContext.debugLogGenerator.generateDebugLog( "debug", "ローカル通知処理終了", null )
            }
        }
    }

    /**
     * Gives the configured notice label or, if reading it throws, the app label with "からのお知らせ"
     * appended. This matches the name given to the channel when pushNotification creates it, and
     * is used for impression logs.
     */
    private fun getChannelLabel(): String {
        val context = sdkContext.applicationContext
        return try {
            sdkContext.appSettingAccessor.noticeLabel
        } catch (e: RuntimeException) {
            val applicationInfo = context.applicationInfo
            val stringId = applicationInfo.labelRes
            (if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)) + "からのお知らせ"
        }
    }

    // リモート通知処理
    override fun onRemotePushNotification(message: RemoteMessage) {
        // Handles FCM data payloads after the shared enable check. request_type picks a
        // server-sent notice, an in-process detection trigger, or nothing at all.
        sdkContext.debugLogGenerator.generateDebugLog( "debug", "リモート通知処理開始", null )

        // 通知処理キャンセル(全体通知OFF)
        if (!noticeEnabled) {
            sdkContext.debugLogGenerator.generateDebugLog( "debug", "リモート通知処理中断(ステータス)", null )
            return
        }

        // リモート通知Payload解析
        val pushData: Map<String, String> = message.data

        when (pushData["request_type"]) {
            "serverPush" -> {

                var end = false

                // Without a notice id, the method returns before its final debug log.
                val noticeId = pushData["pp2_asns_notice_id"] ?: return

                // プッシュ送信受信
                val willPushReceiver = PushCheckReceiver(sdkContext)

                // Sends the same veto broadcast as the local flow, but its values come straight
                // from the payload and may be null. trigger_kind is fixed to "time".
                val intent = Intent("jp.evvetro.ppsdk3.android.notice.message")
                intent.putExtra("messageType", "onNotificationWillPush")
                intent.putExtra("notification_id", noticeId)
                intent.putExtra("notification_title", pushData["title"])
                intent.putExtra("notification_message", pushData["message"])
                intent.putExtra("notification_url", pushData["url"])
                intent.putExtra("notification_ch", "jp.evvetro.ppsdk3.android.notice.ChannelId")
                intent.putExtra( "trigger_kind", "time" )

                intent.setPackage( sdkContext.applicationContext.packageName )

                // A dedicated thread is used so the receiver can count down while this thread
                // waits in await.
                val receiveHandlerThread = HandlerThread( "PPSDK3N:NoticeController_ClickCheckWait" );
                receiveHandlerThread.start()
                val receiveHandler = Handler( receiveHandlerThread.looper )
                sdkContext.applicationContext.sendOrderedBroadcast( intent, null, willPushReceiver, receiveHandler, 1, null, null )

                // 受信完了待ち（レシーバでカウントダウン）
                willPushReceiver.latch.await()

                receiveHandlerThread.quit();

                // アプリ側で RESULT_OK が設定されなければ通知表示
                if(!willPushReceiver.resultOk) {
                    // The whole payload map serves as contentMap, so its title, message and url
                    // keys fill the notification. noticeId must be numeric, because
                    // pushNotification and the log below both call toInt.
                    pushNotification( noticeId, pushData, null )
                    end = true;
                }

                // インプレッションログ作成
                val id = JSONObject()
                // toInt throws NumberFormatException for a non-numeric id. "continue" below
                // records whether the notice was shown, while the end flag passed to
                // createNoticeImpLog is always true, with no frequency results.
                id.put("id", noticeId.toInt() )

                val trigger = JSONObject()
                trigger.put("kind",     "time" )

                val channel = JSONObject()
                channel.put("continue",         end)
                channel.put("channel_id",       "jp.evvetro.ppsdk3.android.notice.ChannelId" )
                channel.put("channel_label",    getChannelLabel())
                channel.put("icon",             getIconInfo().first)

                noticeContext.noticeLogGenerator.createNoticeImpLog(id, null, null, trigger, channel, true)
            }
            "insidePush" -> {
                // insidePush carries a detection id, which is wrapped in a relay entity and passed
                // to the geo event. A missing id skips straight to the end log.
                val pushId = pushData["pp2_asns_inside_push_id"]

                if (pushId != null) {
                    // 内部処理で検知処理起動
                    // 通知データEntity設定
                    val pushEntity = PP3CLibraryRelayDataEntity()
                    // toInt throws NumberFormatException for a non-numeric push id.
                    pushEntity.setDetectDataEntity(PP3CLibraryRelayDataEntity.DetectDataEntity(pushId.toInt()))

                    // 検知処理呼び出し（タイムアウト付き）
                    runBlocking {
                        try {
                            // runBlocking holds the calling thread for up to 27000 ms. withTimeout
                            // cancels only at suspension points, so the limit applies only where
                            // triggerEvent suspends. A timeout is ignored and the method goes on
                            // to its end log.
                            withTimeout(27000L) {
                                sdkContext.detectNoticeManager.triggerEvent(
                                    PP3CLibraryRelayDataEntity.EventType.geo,
                                    pushEntity
                                )
                            }
                        } catch (e: TimeoutCancellationException) {
                            // タイムアウト時は処理なし
                        }
                    }
                }
            }
            else -> {}
        }

        // Reached for every request_type except a serverPush without a notice id, and except when
        // an exception escapes.
        sdkContext.debugLogGenerator.generateDebugLog( "debug", "リモート通知処理終了", null )
    }

    // ステータス更新受信
    override fun updateState(sdkThread: HandlerThread) {
        // Copies the stored notice state into the flag read by both entry points; until this runs
        // once, the flag stays false and no notice is processed.
        noticeEnabled = noticeContext.noticeStateAccessor.getNoticeState()
    }
}
