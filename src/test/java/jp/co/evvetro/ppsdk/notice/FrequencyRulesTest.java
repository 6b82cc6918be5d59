/*
 * Checks the notice frequency limits against the SDK's notice event store. setUp clears both
 * controller singletons and inits the SDK, so each test gets a fresh notice context and frequency
 * controller. The event helper stores showings (imp) and taps (click) with a created time in UTC
 * text, and at() builds the check time in the device's zone. One test covers a single notice's own
 * limits (daily, total, interval, after a tap); the other covers app-wide limits, which count
 * every notice, and an ng_time window that spans midnight.
 */
package jp.co.evvetro.ppsdk.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.evvetro.ppsdk.SdkHost;
import jp.co.evvetro.ppsdk.core.PPSDKManager;
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NFrequencyCheckResult;
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NFrequencyControllerIF;
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity;
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The frequency limits that decide whether a notice is shown, on the SDK's notice event store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrequencyRulesTest {
    private PP3NNoticeController.NoticeContext nc;
    private PP3NFrequencyControllerIF frequency;

    @Before
    public void setUp() throws Exception {
        // The core controller is cleared before the notice controller, and only then is init run,
        // so neither singleton is kept from a previous test.
        SdkHost.setStatic(Class.forName("jp.co.evvetro.ppsdk.core.control.PP3CSDKController"), "instance", null);
        SdkHost.setStatic(PP3NNoticeController.class, "instance", null);
        PPSDKManager.init(RuntimeEnvironment.getApplication());
        // The notice context supplies both the event store that event() writes to and the
        // frequency controller under test.
        nc = PP3NNoticeController.Companion.getInstance().getMNoticeContext();
        frequency = nc.getFrequencyController();
    }

    @Test
    public void noticeLimitsCountItsOwnShowingsAndTapsInTheirWindows() throws Exception {
        // Check time is noon; notice 7 was shown once the day before and once at 11:30, and notice
        // 8 at 11:55.
        Date now = at(2030, 6, 15, 12, 0);
        event(7, "imp", at(2030, 6, 14, 10, 0));
        event(7, "imp", at(2030, 6, 15, 11, 30));
        event(8, "imp", at(2030, 6, 15, 11, 55));

        // showings of this notice today only (yesterday's does not count, nor notice 8's)
        assertTrue(frequency.checkNoticeFrequency(7, new JSONObject("{\"daily_push_limit\":2}"), now).getCheckResult());
        // One showing today at 11:30 already meets a daily limit of 1, so the check fails with the
        // daily flag set.
        PP3NFrequencyCheckResult daily = frequency.checkNoticeFrequency(7, new JSONObject("{\"daily_push_limit\":1}"), now);
        assertFalse(daily.getCheckResult());
        assertEquals(Boolean.TRUE, daily.getAppDailyPushLimit());
        // all its showings
        assertFalse(frequency.checkNoticeFrequency(7, new JSONObject("{\"push_limit\":2}"), now).getCheckResult());
        assertTrue(frequency.checkNoticeFrequency(7, new JSONObject("{\"push_limit\":3}"), now).getCheckResult());
        // time since its last showing (30 min)
        assertFalse(frequency.checkNoticeFrequency(7, new JSONObject("{\"push_interval\":3600}"), now).getCheckResult());
        assertTrue(frequency.checkNoticeFrequency(7, new JSONObject("{\"push_interval\":1200}"), now).getCheckResult());
        // not again once tapped
        JSONObject afterOpen = new JSONObject("{\"push_after_open\":false}");
        assertTrue(frequency.checkNoticeFrequency(7, afterOpen, now).getCheckResult());
        event(7, "click", at(2030, 6, 15, 11, 31));
        PP3NFrequencyCheckResult opened = frequency.checkNoticeFrequency(7, afterOpen, now);
        assertFalse(opened.getCheckResult());
        assertEquals(Boolean.TRUE, opened.getPushAfterOpenLimit());
        // Only the limit that blocked is flagged; the notice push limit stays null.
        assertEquals(null, opened.getNoticePushLimit());
    }

    @Test
    public void appLimitsCountEveryNoticeAndNgTimeMayCrossMidnight() throws Exception {
        Date now = at(2030, 6, 15, 12, 0);
        // no app frequency: nothing limits
        assertTrue(frequency.checkAppFrequency(7, now).getCheckResult());
        event(7, "imp", at(2030, 6, 15, 9, 0));
        event(8, "imp", at(2030, 6, 15, 11, 50));

        // Notices 7 and 8 were shown today, 2 showings, so notice 9 is blocked though it was never
        // shown.
        nc.getAppFrequencyAccessor().setAppFrequency("{\"daily_push_limit\":2}", 1L);
        assertFalse(frequency.checkAppFrequency(9, now).getCheckResult());
        // The last showing of any notice was at 11:50, 600 s before noon, under 900 s; the 2
        // showings stay below the daily limit of 3, so only the interval flag is TRUE.
        nc.getAppFrequencyAccessor().setAppFrequency("{\"daily_push_limit\":3,\"push_interval\":900}", 2L);
        PP3NFrequencyCheckResult interval = frequency.checkAppFrequency(9, now);
        assertFalse(interval.getCheckResult());
        assertEquals(Boolean.TRUE, interval.getAppPushIntervalLimit());
        assertEquals(Boolean.FALSE, interval.getAppDailyPushLimit());
        // Per-notice limits: notice 9 has no showing and passes, while notice 7 meets the limit of
        // 1; its last showing, 3 hours ago, clears the 3600 s interval.
        nc.getAppFrequencyAccessor().setAppFrequency("{\"notice_push_limit\":1,\"notice_push_interval\":3600}", 3L);
        assertTrue(frequency.checkAppFrequency(9, now).getCheckResult());
        PP3NFrequencyCheckResult perNotice = frequency.checkAppFrequency(7, now);
        assertEquals(Boolean.TRUE, perNotice.getNoticePushLimit());
        assertEquals(Boolean.FALSE, perNotice.getNoticePushIntervalLimit());

        // The window starts at 22:00 and ends at 06:00 the next day: 23:30 and 05:59 are blocked,
        // while 06:00 and noon pass.
        nc.getAppFrequencyAccessor().setAppFrequency("{\"ng_time\":{\"start\":\"22:00\",\"end\":\"06:00\"}}", 4L);
        assertFalse(frequency.checkAppFrequency(9, at(2030, 6, 15, 23, 30)).getCheckResult());
        assertFalse(frequency.checkAppFrequency(9, at(2030, 6, 16, 5, 59)).getCheckResult());
        assertTrue(frequency.checkAppFrequency(9, at(2030, 6, 16, 6, 0)).getCheckResult());
        assertTrue(frequency.checkAppFrequency(9, now).getCheckResult());
    }

    private void event(int noticeId, String action, Date created) {
        PP3NNoticeEventDBEntity e = new PP3NNoticeEventDBEntity();
        e.setNoticeID(noticeId);
        e.setNoticeAction(action);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Created is stored as UTC text in this pattern; registration must return a positive row
        // id.
        e.setCreated(utc.format(created));
        assertTrue(nc.getNoticeEventDBAccessor().registerNoticeEventData(e) > 0);
    }

    /** A wall-clock time of the device's time zone. */
    private static Date at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, and month - 1 turns the given month into
        // Calendar's zero-based one.
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTime();
    }
}
