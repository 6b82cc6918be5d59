/*
 * Checks that VideoDecoder seeks to 80 ms, then plays to the end of a four-frame stream and
 * releases. The fake codec records each input buffer before copying it out. That lets the test see
 * that the decoder rewrote each AVCC length prefix as an Annex-B start code. The loop drives the
 * decoder by hand, posting a drain step each round, until the release callback reports.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import com.elvovia.ad.internal.Wait;
import com.elvovia.ad.internal.handler.StateCallback;
import com.elvovia.ad.internal.movie.partialcache.MediaSample;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Video samples go through MediaCodec onto a Surface. Robolectric's MediaCodec hands its input out
 * unchanged, so what it is given can be checked; it draws nothing on the Surface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoDecoderTest {
    /**
     * Filled from the codec's callback while the test thread reads it.
     */
    private final List<byte[]> codecInput = Collections.synchronizedList(new ArrayList<>());

    @After
    public void reset() {
        ShadowMediaCodec.clearCodecs();
    }

    private static DecodeState stateOf(VideoDecoder decoder) {
        final AtomicReference<DecodeState> state = new AtomicReference<>();
        decoder.post(new StateCallback<DecodeState>() {
            @Override
            public void invoke(DecodeState s) {
                state.set(s);
            }
        });
        Wait.until(() -> state.get() != null);
        return state.get();
    }

    @Test
    public void seeksToAFrameAndPlaysToTheEnd() {
        // Copies through a duplicate so the input buffer's position is left for out.put(in).
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
            byte[] bytes = new byte[in.remaining()];
            in.duplicate().get(bytes);
            codecInput.add(bytes);
            out.put(in);
        }));
        // four frames 40 ms apart, each one NAL unit behind a 4-byte length (AVCC), then the end
        final ArrayDeque<MediaSample> samples = new ArrayDeque<>();
        for (int i = 0; i < 4; i++) {
            // putInt(3) writes the 4-byte big-endian length, then the 3-byte unit 9, i, 9: 7 bytes
            // in all.
            byte[] avcc = ByteBuffer.allocate(7).putInt(3).put(new byte[]{9, (byte) i, 9}).array();
            // Only frame 0 carries 1, MediaCodec's key-frame flag value; times are 0, 40000, 80000
            // and 120000 µs.
            samples.add(new MediaSample(avcc, 0, 7, i * 40000L, i == 0 ? 1 : 0));
        }
        samples.add(new MediaSample(new byte[0], 0, 0, 160000L, 4));
        final VideoDecoder decoder = new VideoDecoder((t, e) -> { throw new AssertionError(e); }, 1000000L, samples::poll);
        Surface surface = new Surface(new SurfaceTexture(0));
        final AtomicBoolean sought = new AtomicBoolean();
        decoder.post(new CodecCreateCallback(decoder, MediaFormat.createVideoFormat("video/avc", 64, 48),
                error -> { throw new AssertionError(error); }, surface, () -> { }));
        // 80000 µs is exactly the third frame's time.
        decoder.post(new SeekCallback(decoder, 80000L, () -> sought.set(true)));
        Wait.until(sought::get);
        // the first frame at or after the target is shown, and the clock starts there
        assertEquals(80000L, stateOf(decoder).clockUs);

        final AtomicReference<Boolean> released = new AtomicReference<>();
        // At most 100 rounds, each waiting for the decoder to take the posted steps before the
        // next; the loop ends once released is set.
        for (int i = 0; i < 100 && released.get() == null; i++) {
            decoder.syncAndRun(() -> { });
            decoder.post(new DrainOutputCallback(decoder, released::set, () -> decoder.post(new DriveCallback(decoder)), 100000L, 160000));
            Wait.until(() -> stateOf(decoder) != null);
        }
        assertEquals(Boolean.TRUE, released.get());
        // 160000 µs is the end-of-stream sample's time.
        assertEquals(160000L, stateOf(decoder).outputTimeUs);
        // the codec got Annex-B start codes in place of the lengths
        assertArrayEquals(new byte[]{0, 0, 0, 1, 9, 0, 9}, codecInput.get(0));
        // Input 3 is frame 3, the last frame.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 9, 3, 9}, codecInput.get(3));
    }
}
