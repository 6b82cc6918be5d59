/*
 * Exercises the disk cache on Robolectric's application storage. Bytes go in through an entry's
 * FileWriter, readAsync marks an entry complete, and a fresh CacheManager over new storage must
 * find complete entries again. The ImageLoader must show a bitmap once its file is cached, and
 * report a storage read error once that file is deleted. The cache() helper and Wait.until pin the
 * asynchronous writes and callbacks to the test thread, so each assertion runs after the work it
 * checks.
 */
package com.elvovia.ad.internal.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.Wait;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.storage.FileWriter;
import com.elvovia.ad.internal.storage.ResourceKeys;
import com.elvovia.ad.internal.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The disk cache, its file writer and the image loader, as an ad's player uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Logger logger = new Logger();
    /**
     * Any write error fails the test at once by throwing from the listener.
     */
    private final FileWriter.Listener failOnError = new FileWriter.Listener() {
        @Override
        public void onError(@NonNull AdError error) {
            throw new AssertionError(error.toString());
        }
    };

    /** Writes bytes at offset through the entry's writer, then marks the entry cached. */
    private void cache(CacheFileEntry entry, int offset, byte[] bytes, boolean complete) {
        // openWriter returns a result whose value is the writer; offset is the byte where writing
        // starts.
        FileWriter writer = entry.openWriter(offset, failOnError).value;
        writer.write(bytes, 0, bytes.length);
        writer.closeAsync();
        // Only complete writes wait for onReady. The movie's first write and the image's write
        // stay partial, so neither is cached.
        if (complete) {
            final AtomicBoolean ready = new AtomicBoolean();
            entry.readAsync(new CacheFileEntry.ReadCallback() {
                @Override
                public void onReady() {
                    ready.set(true);
                }

                @Override
                public void onError2(@NonNull AdError error) {
                    throw new AssertionError(error.toString());
                }
            });
            // Wait.until idles the main looper and polls every 5 ms for up to 10 seconds, so
            // onReady is seen on the test thread.
            Wait.until(ready::get);
        }
    }

    @Test
    public void cachedFilesAreFoundAgainAfterARestart() throws Exception {
        CacheManager cache = new CacheManager(new StorageManager(app, logger));
        assertTrue(cache.initialize().success);
        AdResource movie = new AdResource("http://127.0.0.1/movie/1.mp4", true);
        AdResource image = new AdResource("http://127.0.0.1/image/1.png", false);
        CacheFileEntry movieEntry = cache.getOrCreateEntry(movie);
        // a second writer resumes at byte 3 and drops what stood after it
        cache(movieEntry, 0, "abcdef".getBytes(), false);
        // After only a partial write, the movie has no cached path.
        assertNull(cache.getCachedPath(movie));
        cache(movieEntry, 3, "XYZ".getBytes(), true);
        cache(cache.getOrCreateEntry(image), 0, "partial".getBytes(), false);
        assertEquals("abcXYZ", new String(Files.readAllBytes(Paths.get(cache.getCachedPath(movie)))));

        // A new manager over a new StorageManager can only know the entries from disk, so the
        // asserts below show the cache survives without in-memory state.
        CacheManager restarted = new CacheManager(new StorageManager(app, logger));
        assertTrue(restarted.initialize().success);
        assertEquals("abcXYZ", new String(Files.readAllBytes(Paths.get(restarted.getCachedPath(movie)))));
        // The restarted entry is ready without another readAsync.
        assertTrue(restarted.getEntry(movie).isReady());
        // the image has no success marker: known again, but not cached
        assertEquals(Collections.singletonList(ResourceKeys.buildKey(image)), restarted.getImageKeys());
        assertNull(restarted.getCachedPath(image));
    }

    @Test
    public void imageLoaderShowsTheCachedBitmap() {
        CacheManager cache = new CacheManager(new StorageManager(app, logger));
        ImageLoader loader = new ImageLoader(logger, cache);
        AdResource image = new AdResource("http://127.0.0.1/image/2.png", false);
        final ImageView view = loader.createImageView(app, image);
        // A condition that is already true idles the main looper once, letting any work posted by
        // createImageView run. With nothing cached, the view stays empty.
        Wait.until(() -> true);
        assertNull(view.getDrawable());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x3 PNG is encoded so that the shown bitmap's size can be checked against it.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        cache(cache.getOrCreateEntry(image), 0, png.toByteArray(), true);
        // Caching the image after the view exists is enough: the view gets its bitmap without
        // another loader call.
        Wait.until(() -> view.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(4, shown.getWidth());
        assertEquals(3, shown.getHeight());
    }

    @Test
    public void imageWhoseFileWentAwayFailsWithItsCode() {
        CacheManager cache = new CacheManager(new StorageManager(app, logger));
        AdResource image = new AdResource("http://127.0.0.1/image/3.png", false);
        CacheFileEntry entry = cache.getOrCreateEntry(image);
        cache(entry, 0, "gone".getBytes(), true);
        // The file goes away after the entry was marked cached, so the loader finds a ready entry
        // with no file.
        assertTrue(new java.io.File(entry.getFilePath()).delete());
        final AtomicReference<AdError> failure = new AtomicReference<>();
        ImageLoader.LoadCallback callback = new ImageLoader.LoadCallback() {
            @Override
            public void onLoadFailed(@NonNull AdError error) {
                failure.set(error);
            }

            @Override
            public void onLoaded(@NonNull Bitmap bitmap) {
                // Any decode means the deleted file was read from somewhere, so a call here fails
                // the test.
                throw new AssertionError("decoded");
            }
        };
        new ImageLoader(logger, cache).loadImage(image, callback);
        Wait.until(() -> failure.get() != null);
        // The failure must carry the storage read code, not some other load error.
        assertEquals(ErrorCode.FILE_STORAGE_READ_ERROR, failure.get().code);
    }
}
