package jp.co.evvetro.ppsdk.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.co.evvetro.ppsdk.SdkHost.setStatic;
import static jp.co.evvetro.ppsdk.SdkHost.start;
import static jp.co.evvetro.ppsdk.SdkHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.lanrelia.geoobjectmap.MyFirebaseMessagingService;
import com.lanrelia.geoobjectmap.MyPPPushNotificationClickActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.evvetro.ppsdk.SdkHost;
import jp.co.evvetro.ppsdk.core.PPSDKManager;
import jp.co.evvetro.ppsdk.core.control.PP3CSDKController;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState;
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController;
import jp.co.evvetro.ppsdk.notice.resource.NoticeResourceManager;
import kotlin.Unit;
import localserver.LocalServer;
import localserver.PpsdkServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SDK's notice library as the app starts it (PPSDKManager.init, the service start with notices
 * on), against the local servers: notice resources, a notice shown from a geo trigger within its
 * conditions, window and frequency, the tap through the app's click activity, a push message
 * through the app's FirebaseMessagingService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoticeTest {
    static final int OFFSET = 777777;

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // the workers stay queued
        app = SdkHost.freshProcess(task -> { });
        setStatic(PP3NNoticeController.class, "instance", null);
        setStatic(NoticeResourceManager.class, "noticeState", false);
        notifications = app.getSystemService(NotificationManager.class);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void geoTriggerShowsANoticeWithinItsRulesAndItsTapOpensTheUrl() throws Exception {
        PP3CSDKController.SdkContext ctx = startWithNotices();
        PP3NNoticeController.NoticeContext nc = PP3NNoticeController.Companion.getInstance().getMNoticeContext();
        // the notice files, the app frequency and (for the notice with conditions) the user info
        assertNotNull(nc.getNoticeDBAccessor().getNoticeDataByNoticeID(1002));
        assertEquals(5, nc.getAppFrequencyAccessor().getAppFrequency().getInt("daily_push_limit"));
        assertEquals(List.of("bousai-kai"), nc.getNoticeUserInfoAccessor().getUserInfo().getMemberGroupId());

        geoTrigger(ctx, 1001);
        Notification shown = notifications(1001);
        assertNotNull(shown);
        assertEquals("避難所の近くです", shown.extras.getString(Notification.EXTRA_TITLE));
        // its frequency allows one showing
        notifications.cancelAll();
        geoTrigger(ctx, 1001);
        assertNull(notifications(1001));
        assertEquals(Integer.valueOf(1), nc.getNoticeEventDBAccessor().countNoticeEventData(1001, "imp", null));
        // outside its publish window
        geoTrigger(ctx, 1002);
        assertNull(notifications(1002));
        // its group condition holds for this user
        geoTrigger(ctx, 1003);
        assertNotNull(notifications(1003));
        List<String> actions = noticeLogActions();
        assertTrue(actions.toString(), actions.containsAll(List.of("imp:1001", "block:1001", "block:1002", "imp:1003")));

        // the tap reaches the app's click activity, is stored and logged, and opens the URL
        Intent tap = shadowOf(notifications(1003).contentIntent).getSavedIntent();
        assertEquals(MyPPPushNotificationClickActivity.class.getName(),
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        Robolectric.buildActivity(MyPPPushNotificationClickActivity.class, tap).setup();
        waitFor(() -> Integer.valueOf(1).equals(nc.getNoticeEventDBAccessor().countNoticeEventData(1003, "click", null)));
        AtomicReference<Intent> opened = new AtomicReference<>();
        waitFor(() -> {
            opened.set(shadowOf(app).getNextStartedActivity());
            return opened.get() != null;
        });
        assertEquals(Intent.ACTION_VIEW, opened.get().getAction());
        assertEquals("http://127.0.0.1:8765/disaster/notice/1003.html", opened.get().getDataString());
        waitFor(() -> noticeLogActions().contains("click:1003"));
        // the same tap delivered twice is handled once
        Robolectric.buildActivity(MyPPPushNotificationClickActivity.class, tap).setup();
        idleFor(300);
        assertEquals(Integer.valueOf(1), nc.getNoticeEventDBAccessor().countNoticeEventData(1003, "click", null));
        // once tapped, notice 1003 ("push_after_open": false) is not shown again
        notifications.cancelAll();
        geoTrigger(ctx, 1003);
        assertNull(notifications(1003));
    }

    @Test
    public void pushMessagesShowTheirNoticeOrRerunDetection() throws Exception {
        PP3CSDKController.SdkContext ctx = startWithNotices();
        AtomicInteger insidePushId = new AtomicInteger();
        ctx.getDetectNoticeManager().setEvent(PP3CLibraryRelayDataEntity.EventType.geo, e -> {
            insidePushId.set(e.getDetectDataEntity().getInsidePushId());
            return Unit.INSTANCE;
        });
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com")
                .addData("request_type", "serverPush").addData("pp2_asns_notice_id", "2001")
                .addData("title", "大雨警報").addData("message", "今夜は外出を控えてください。")
                .addData("url", "http://127.0.0.1:8765/disaster/notice/2001.html").build());
        waitFor(() -> notifications(2001) != null);
        assertEquals("大雨警報", notifications(2001).extras.getString(Notification.EXTRA_TITLE));
        waitFor(() -> noticeLogActions().contains("imp:2001"));

        service.onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com")
                .addData("request_type", "insidePush").addData("pp2_asns_inside_push_id", "77").build());
        waitFor(() -> insidePushId.get() == 77);
    }

    /** Init as MainApplication does, then what the SDK's caller must do: notices on, service start. */
    private PP3CSDKController.SdkContext startWithNotices() throws Exception {
        PPSDKManager.init(app);
        PPSDKManager manager = PPSDKManager.sharedManager(app);
        PP3CSDKController.SdkContext ctx = PP3CSDKController.Companion.getInstance(app).mSdkContext;
        PpsdkServer.putUserInfo(ctx.getUserDataAccessor().getUuid(),
                new JSONObject().put("member_group_id", new JSONArray().put("bousai-kai")));
        manager.setNoticeServiceFlag(true);
        assertEquals("0", start(manager));
        waitFor(() -> ctx.getPpsdkStateAccessor().getPPSdkState() == PP3CPPSdkState.WORK);
        // the notice resources are in once their update time is stored
        long noticeTime = ctx.getAppSettingAccessor().getNoticeResourceUpdateTime();
        assertTrue(noticeTime > 0);
        waitFor(() -> ctx.getSharePreferenceAccessor().getLong("notice_update_last_time", 0) == noticeTime);
        return ctx;
    }

    /** What geo detection hands to the notice library when the user enters an area tagged with the notice. */
    private static void geoTrigger(PP3CSDKController.SdkContext ctx, int noticeId) throws Exception {
        PP3CLibraryRelayDataEntity data = new PP3CLibraryRelayDataEntity();
        data.setNoticeDataEntity(new PP3CLibraryRelayDataEntity.NoticeDataEntity(noticeId,
                PP3CLibraryRelayDataEntity.EventType.geo, 501, 601, PP3CLibraryRelayDataEntity.TriggerEventType.at));
        // detection runs on the SDK's threads; the app's receiver answers on the main thread
        Thread detection = new Thread(() -> ctx.getDetectNoticeManager().triggerEvent(PP3CLibraryRelayDataEntity.EventType.notice, data));
        detection.start();
        waitFor(() -> !detection.isAlive());
    }

    private Notification notifications(int noticeId) {
        return shadowOf(notifications).getNotification(noticeId + OFFSET);
    }

    /** "action:id" of every notice log received by the log server. */
    private static List<String> noticeLogActions() {
        List<String> actions = new ArrayList<>();
        for (JSONObject batch : PpsdkServer.logBatches()) {
            JSONArray notices = batch.optJSONObject("logs").optJSONArray("notices");
            for (int i = 0; notices != null && i < notices.length(); i++) {
                JSONObject log = notices.optJSONObject(i);
                if (log.has("notice")) {
                    actions.add(log.optString("action") + ":" + log.optJSONObject("notice").optInt("id"));
                }
            }
        }
        return actions;
    }

    static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
