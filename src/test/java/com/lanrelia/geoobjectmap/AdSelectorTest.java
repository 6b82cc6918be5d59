/*
 * Drives one AdSelector through two fetches that share one listener queue. The first fetch runs
 * against the local server after it is told which ad to answer with, and the second runs after the
 * server is stopped. The listener adds each AdInfo it receives to the queue, and poll waits up to
 * ten seconds for it, so the result may come from another thread. A second selector with no
 * listener then reads back what the first one saved.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.AdCommands;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server's answer is kept; when the server cannot be reached, the listener gets the app's
 * defaults and the kept answer stays for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSelectorTest {
    @After
    public void stop() {
        // Runs after every test, whether or not it passed: it resets the server's ad choice and
        // stops the server.
        AdCommands.select("adgeneration", 0, 4);
        LocalServer.stop();
    }

    @Test
    public void keepsTheServersAnswerAndFallsBackToDefaultsWhenUnreachable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The capacity of two holds the answers of both fetches.
        final BlockingQueue<AdSelector.AdInfo> selected = new ArrayBlockingQueue<>(2);
        AdSelector selector = new AdSelector(app, selected::add);
        // The server will answer with ad "i-mobile", trigger 2 and interval 6; this must be set
        // before the fetch asks.
        AdCommands.select("i-mobile", 2, 6);
        LocalServer.start();
        selector.fetchAdInfo();
        AdSelector.AdInfo answer = selected.poll(10, TimeUnit.SECONDS);
        assertEquals("i-mobile", answer.adName);
        assertEquals(6, answer.interstitialInterval);

        LocalServer.stop();
        selector.fetchAdInfo();
        AdSelector.AdInfo fallback = selected.poll(10, TimeUnit.SECONDS);
        assertEquals("admob", fallback.adName);
        assertEquals(0, fallback.interstitialTrigger);
        assertEquals(4, fallback.interstitialInterval);
        // The fallback answer is not saved, so the record still holds the first answer, for
        // example trigger 2.
        AdSelector.AdInfo kept = new AdSelector(app, null).loadSavedAdInfo();
        assertEquals("i-mobile", kept.adName);
        assertEquals(2, kept.interstitialTrigger);
        selector.shutdown();
    }
}
