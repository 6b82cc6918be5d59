/*
 * Tests how MovieDownloadScheduler fetches a 100000-byte movie from a loopback HttpServer into a
 * cache entry through Range requests, handing each chunk to a Player. The server records every
 * Range header in ranges. When cutAfter is set, it breaks one response partway. Each test starts a
 * download, waits until the entry is ready or the player has stopped, then compares the requested
 * ranges, the cached file and what the player received against the movie. Retries are posted on
 * the main looper, so the tests step its virtual clock with idleFor to reach each back-off.
 */
package com.elvovia.ad.internal.http.movcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdSession;
import com.elvovia.ad.internal.Wait;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.MovieAsset;
import com.elvovia.ad.internal.cache.CacheFileEntry;
import com.elvovia.ad.internal.cache.CacheManager;
import com.elvovia.ad.internal.http.connection.ConnectionProvider;
import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.storage.FileWriter;
import com.elvovia.ad.internal.storage.StorageManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** A movie comes down in ranges from a local file server into the cache, as a player asks for it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MovieDownloadTest {
    /**
     * Seeded with 7 so every run serves the same bytes; its length matches Player.received, so
     * chunk positions index both arrays alike.
     */
    private final byte[] movie = new byte[100000];
    /**
     * Synchronized because the server's handler thread appends while the test thread reads.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String url;
    private CacheManager cache;
    private CacheFileEntry entry;
    /** When above 0, the next range breaks off after this many bytes, as on a lost connection. */
    private volatile int cutAfter;

    /** The player's side: keeps what arrives, and says whether it wants more. */
    static class Player implements ProgressiveDownloadHandler {
        /**
         * Sized to the whole movie so each chunk lands at its absolute movie position and slices
         * can be compared directly.
         */
        final byte[] received = new byte[100000];
        /**
         * Stays -1 until the first chunk, so it records the position the download started from.
         */
        volatile int firstPosition = -1;
        volatile int count;
        volatile boolean wantMore = true;
        volatile boolean completed;
        volatile boolean stopped;
        /**
         * Stays -1 until the scheduler asks for a retry; tests wait for it to become 0 or more.
         */
        volatile int retryPosition = -1;

        @Override public void onDownloadFailed() { stopped = true; }
        @Override public void onDownloadCompleted() { completed = true; }
        @Override public void onDataReceived(byte[] data, int offset, int length, int position) {
            if (firstPosition < 0) firstPosition = position;
            System.arraycopy(data, offset, received, position, length);
            count += length;
        }
        @Override public boolean shouldContinue() { return wantMore; }
        /**
         * Only notes the position and never calls the callback; in these tests the retry still
         * happens once the looper clock passes the back-off.
         */
        @Override public void onRetryRequested(int position, boolean immediate, @NonNull RetryCallback callback, boolean resumable) {
            retryPosition = position;
        }
    }

    /**
     * Before every test, fills the movie, starts the server on a free loopback port and creates
     * the cache entry the tests download into.
     */
    @Before
    public void serveMovie() throws Exception {
        new Random(7).nextBytes(movie);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/movie.mp4", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // The split limit of -1 keeps a trailing empty string, so "bytes=40000-" still gives
            // two bounds and an open end.
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            int start = Integer.parseInt(bounds[0]);
            // The end is clamped to the last byte: "bytes=90000-114999" gives end 99999, so 10000
            // bytes are sent.
            int end = bounds[1].isEmpty() ? movie.length - 1 : Math.min(Integer.parseInt(bounds[1]), movie.length - 1);
            // A start past the movie gets 416, with the total size in Content-Range and no body.
            if (start >= movie.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + movie.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + movie.length);
            // Read and cleared at once, so only the next response is cut and later ranges come
            // whole.
            int cut = cutAfter;
            cutAfter = 0;
            if (cut > 0) {
                // Length 0 sends a body of unstated length, so the cut bytes go out and the thrown
                // exception ends the exchange before the rest.
                exchange.sendResponseHeaders(206, 0);
                OutputStream out = exchange.getResponseBody();
                out.write(movie, start, cut);
                out.flush();
                throw new IOException("connection lost"); // the server drops the connection
            }
            // A whole range: for "bytes=0-24999" this is 25000 bytes.
            exchange.sendResponseHeaders(206, end - start + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(movie, start, end - start + 1);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/movie.mp4";
        Application app = RuntimeEnvironment.getApplication();
        cache = new CacheManager(new StorageManager(app, new Logger()));
        // Keyed by this url; the 404 test makes a separate entry for its own url.
        entry = cache.getOrCreateEntry(new AdResource(url, true));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The 25000 matches the range length the tests expect, as in 0-24999 then 25000-49999.
     */
    private MovieDownloadScheduler scheduler() {
        // retries wait on the main looper, whose clock the test moves
        return new MovieDownloadScheduler(new ConnectionProvider(), new Handler(Looper.getMainLooper()), 25000);
    }

    /**
     * An entry already holding 40000 bytes makes the download start at 40000, and the player gets
     * only the new 60000.
     */
    @Test
    public void downloadGoesOnFromTheCachedPartInRanges() throws Exception {
        // an earlier session cached the first 40000 bytes
        FileWriter writer = entry.openWriter(0, new FileWriter.Listener() {
            @Override public void onError(@NonNull AdError error) { throw new AssertionError(error.toString()); }
        }).value;
        writer.write(movie, 0, 40000);
        // The write finishes asynchronously, so the wait below makes sure all 40000 bytes are on
        // file before the scheduler starts.
        writer.closeAsync();
        Wait.until(() -> entry.getFileSize().value == 40000);

        Player player = new Player();
        scheduler().download(new MovieAsset(url), entry, new AdSession(), player);
        Wait.until(entry::isReady);

        // Stepping 25000 from 40000 gives these three ranges; the last asks past the end and the
        // server clamps it to 99999.
        assertEquals(Arrays.asList("bytes=40000-64999", "bytes=65000-89999", "bytes=90000-114999"), ranges);
        assertArrayEquals(movie, Files.readAllBytes(Paths.get(entry.getFilePath())));
        assertTrue(player.completed);
        assertEquals(40000, player.firstPosition);
        // 100000 minus the 40000 already cached; cached bytes are not replayed to the player.
        assertEquals(60000, player.count);
        assertArrayEquals(Arrays.copyOfRange(movie, 40000, 100000), Arrays.copyOfRange(player.received, 40000, 100000));
    }

    /**
     * A player that wants no more stops after the first range; the scheduler then asks it to retry
     * at 25000, and the retry runs once 200 ms pass on the looper clock.
     */
    @Test
    public void downloadStoppedByThePlayerIsRetriedAfterItsBackOff() throws Exception {
        Player player = new Player();
        player.wantMore = false;
        scheduler().download(new MovieAsset(url), entry, new AdSession(), player);
        Wait.until(() -> player.retryPosition >= 0);
        assertTrue(player.stopped);
        assertEquals(25000, player.retryPosition);
        assertEquals(Collections.singletonList("bytes=0-24999"), ranges);

        player.wantMore = true;
        // a playing listener backs off 200 ms before its first retry
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        // Real time, since idleFor moves only the looper clock: it gives an early retry time to
        // reach the server before the count is checked.
        Thread.sleep(50);
        assertEquals(1, ranges.size());
        // The last millisecond reaches 200 ms, and the retry fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Wait.until(entry::isReady);
        // The first range plus three more, from 25000, 50000 and 75000.
        assertEquals(4, ranges.size());
        // All 100000 bytes, so the first range's 25000 reached the player even though
        // shouldContinue returned false.
        assertEquals(100000, player.count);
        assertArrayEquals(movie, Files.readAllBytes(Paths.get(entry.getFilePath())));
    }

    /**
     * Closing the first session during its first chunk leaves 25000 bytes cached; a new session on
     * the same scheduler and entry picks up from there.
     */
    @Test
    public void newSessionGoesOnWithADownloadAnEarlierSessionLeft() throws Exception {
        AdSession first = new AdSession();
        Player leaving = new Player() {
            @Override public void onDataReceived(byte[] data, int offset, int length, int position) {
                super.onDataReceived(data, offset, length, position);
                // Closing the session inside the data callback is what stops the first download
                // after one range.
                first.close();
            }
        };
        MovieDownloadScheduler scheduler = scheduler();
        scheduler.download(new MovieAsset(url), entry, first, leaving);
        Wait.until(() -> leaving.stopped);
        assertEquals(Collections.singletonList("bytes=0-24999"), ranges);

        Player player = new Player();
        scheduler.download(new MovieAsset(url), entry, new AdSession(), player);
        Wait.until(entry::isReady);
        assertEquals(4, ranges.size());
        // 25000 shows that the new session resumed from the cached part instead of starting over.
        assertEquals(25000, player.firstPosition);
        assertArrayEquals(movie, Files.readAllBytes(Paths.get(entry.getFilePath())));
    }

    /**
     * The first response carries 10000 bytes and then breaks; the retry starts at 10000 and asks
     * for a full 25000 bytes, 10000-34999.
     */
    @Test
    public void rangeCutOffByTheNetworkIsFetchedAgainFromWhereItBroke() throws Exception {
        cutAfter = 10000;
        Player player = new Player();
        scheduler().download(new MovieAsset(url), entry, new AdSession(), player);
        Wait.until(() -> player.retryPosition >= 0);
        assertEquals(10000, player.retryPosition);
        // 200 ms is the back-off before the first retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Wait.until(entry::isReady);
        assertEquals("bytes=10000-34999", ranges.get(1));
        assertArrayEquals(movie, Files.readAllBytes(Paths.get(entry.getFilePath())));
    }

    /**
     * No context serves /missing.mp4, so the server answers 404, and the player is stopped without
     * any data.
     */
    @Test
    public void httpErrorReachesThePlayer() {
        String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp4";
        Player player = new Player();
        scheduler().download(new MovieAsset(missing), cache.getOrCreateEntry(new AdResource(missing, true)), new AdSession(), player);
        Wait.until(() -> player.stopped);
        assertEquals(0, player.count);
    }
}
