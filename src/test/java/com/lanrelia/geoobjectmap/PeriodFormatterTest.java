package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The free-trial period of the ad-free subscription, an ISO-8601 period, as the purchase screen words it. */
@RunWith(RobolectricTestRunner.class)
public class PeriodFormatterTest {
    @Test
    public void formatsBillingPeriods() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("1 year 2 months 3 days", PeriodFormatter.formatPeriod(app, "P1Y2M3D"));
        assertEquals("1 month", PeriodFormatter.formatPeriod(app, "P1M"));
        // weeks are parsed into days; zero parts are left out
        assertEquals("7 days", PeriodFormatter.formatPeriod(app, "P0Y1W"));
        assertEquals("", PeriodFormatter.formatPeriod(app, "P0D"));
    }
}
