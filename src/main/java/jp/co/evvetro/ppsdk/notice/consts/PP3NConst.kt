/*
 * Constants for the notice module: database versions, file paths and table names for the notice
 * and notice-event stores, FCM sender ids and topic prefix, intent extra keys and the notification
 * channel id. The sender id is chosen by the fcmSenderId getter, and the topic prefix is built
 * from that choice.
 */
package jp.co.evvetro.ppsdk.notice.consts

object PP3NConst {

    /**
     * Schema versions for the notice and notice-event databases, kept separate so each can change
     * on its own.
     */
    const val NOTICE_DATABASE_VERSION: Int = 1
    const val NOTICE_EVENT_DATABASE_VERSION: Int = 1

    /**
     * Path of the notice database file; its table name follows.
     */
    const val DATABASE_NAME_NOTICE = "/ppsdk3/db/notice.ppdb"
    const val DATABASE_TABLE_NAME_NOTICE = "notice"

    const val DATABASE_NAME_NOTICE_EVENT = "/ppsdk3/db/noticeEvent.ppdb"
    const val DATABASE_TABLE_NAME_NOTICE_EVENT = "notice_event"

    /**
     * One sender id per build environment; only fcmSenderId reads these.
     */
    private const val PP_FCM_STG_SENDER_ID = "YOUR_FCM_STG_SENDER_ID"
    private const val PP_FCM_DEV_SENDER_ID = "YOUR_FCM_DEV_SENDER_ID"
    private const val PP_FCM_PRO_SENDER_ID: String = "YOUR_FCM_PRO_SENDER_ID"

    /**
     * Computed once when the object is first loaded, giving "/topics/" + sender id + "_". This
     * does not depend on declaration order, because fcmSenderId is a getter over compile-time
     * constants with no backing field.
     */
    val FCM_TOPIC_SENDER_ID: String = "/topics/" + fcmSenderId + "_"

    const val PP_INTENT_PP3_FLG: String = "pp3_notification_flg"

    /**
     * Key holding the message type, with the two values below naming the before-push and after-tap
     * callbacks.
     */
    const val PP_CHECK_MESSAGE_TYPE_KEY: String = "messageType"
    const val PP_CHECK_WILL_PUSH: String = "onNotificationWillPush"
    const val PP_CHECK_DID_TAP: String = "onNotificationDidTap"

    /**
     * Intent extra keys that carry a notification's fields; NoticeLogGenerator reads the id, url
     * and trigger keys back when building click logs.
     */
    const val PP_INTENT_NOTIFICATION_ID: String = "notification_id"
    const val PP_INTENT_NOTIFICATION_TITLE: String = "notification_title"
    const val PP_INTENT_NOTIFICATION_MESSAGE: String = "notification_message"
    const val PP_INTENT_NOTIFICATION_DATA: String = "notification_data"
    const val PP_INTENT_NOTIFICATION_URL: String = "notification_url"
    const val PP_INTENT_NOTIFICATION_CHANNEL: String = "notification_ch"
    const val PP_INTENT_NOTIFICATION_TRIGGER_KIND: String = "trigger_kind"
    const val PP_INTENT_NOTIFICATION_TRIGGER_ID: String = "trigger_id"
    const val PP_INTENT_NOTIFICATION_TRIGGER_TAG_ID: String = "trigger_tag_id"
    const val PP_INTENT_NOTIFICATION_TRIGGER_EVENT: String = "trigger_event"
    const val PP_INTENT_NOTIFICATION_ACTION_ID: String = "jp.evvetro.ppsdk3.android.notice.notification_action_id"

    const val PP_NOTIFICATION_CHANNEL_ID: String = "jp.evvetro.ppsdk3.android.notice.ChannelId"

    const val PP_NOTIFICATION_OVER_FLOW = 777777

    /**
     * Sender ID
     */
    val fcmSenderId: String
        // the build environment is fixed to "PRO"
        get() = when ("PRO") {
            "PRO" -> PP_FCM_PRO_SENDER_ID
            "STG" -> PP_FCM_STG_SENDER_ID
            "DEV" -> PP_FCM_DEV_SENDER_ID
            else -> PP_FCM_PRO_SENDER_ID
        }
}
