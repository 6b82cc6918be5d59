/*
 * A holder with two independently settable parts, a detection payload and a notice payload, either
 * of which may be null; the nested payload classes are immutable once constructed.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

/**
 * Data handed between the libraries (geo detection to notice) through PP3CDetectNotificeManagerIF.
 * Written in Java so that Kotlin callers may use both the property and the getter/setter form.
 * The enum constants are lower case, since their names go into intents and logs.
 */
public class PP3CLibraryRelayDataEntity {
    /**
     * Also used as the kind of trigger in NoticeDataEntity.
     */
    public enum EventType { geo, notice }

    /**
     * Which event of the trigger fired, as stored in NoticeDataEntity.
     */
    public enum TriggerEventType { at, left, inside }

    /**
     * Carries only the inside push ID; GeoDataDao.findByInsidePushId looks up geos by the same
     * kind of ID.
     */
    public static class DetectDataEntity {
        private final int insidePushId;

        public DetectDataEntity(int insidePushId) {
            this.insidePushId = insidePushId;
        }

        public int getInsidePushId() {
            return insidePushId;
        }
    }

    /**
     * All five fields are final and set only by the constructor; the enum fields may be null,
     * since nothing checks them.
     */
    public static class NoticeDataEntity {
        private final int notificationId;
        private final EventType triggerKind;
        private final int triggerId;
        private final int triggerTagId;
        private final TriggerEventType triggerEvent;

        public NoticeDataEntity(int notificationId, EventType triggerKind, int triggerId, int triggerTagId,
                TriggerEventType triggerEvent) {
            this.notificationId = notificationId;
            this.triggerKind = triggerKind;
            this.triggerId = triggerId;
            this.triggerTagId = triggerTagId;
            this.triggerEvent = triggerEvent;
        }

        public int getNotificationId() {
            return notificationId;
        }

        public EventType getTriggerKind() {
            return triggerKind;
        }

        public int getTriggerId() {
            return triggerId;
        }

        public int getTriggerTagId() {
            return triggerTagId;
        }

        public TriggerEventType getTriggerEvent() {
            return triggerEvent;
        }
    }

    /**
     * Both start null, and the getters return null until the matching setter runs.
     */
    private DetectDataEntity detectDataEntity;
    private NoticeDataEntity noticeDataEntity;

    public DetectDataEntity getDetectDataEntity() {
        return detectDataEntity;
    }

    /**
     * Setting replaces any earlier value; passing null clears it.
     */
    public void setDetectDataEntity(DetectDataEntity detectDataEntity) {
        this.detectDataEntity = detectDataEntity;
    }

    public NoticeDataEntity getNoticeDataEntity() {
        return noticeDataEntity;
    }

    public void setNoticeDataEntity(NoticeDataEntity noticeDataEntity) {
        this.noticeDataEntity = noticeDataEntity;
    }
}
