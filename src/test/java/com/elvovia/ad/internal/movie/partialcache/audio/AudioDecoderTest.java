/*
 * Checks that AudioDecoder, after a drain to 40 ms, plays only the later samples onto an
 * AudioTrack. Five 100-byte samples, each filled with its index plus one, go through a
 * pass-through codec. The test configures the decoder, drains, starts output, then waits until 300
 * bytes are played and the codec is released. The played bytes are compared exactly, so a byte
 * from a dropped sample would fail it.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.media.MediaFormat;

import com.elvovia.ad.internal.Wait;
import com.elvovia.ad.internal.handler.StateCallback;
import com.elvovia.ad.internal.movie.partialcache.MediaSample;
import com.elvovia.ad.internal.movie.partialcache.SampleSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Audio samples go through MediaCodec onto an AudioTrack. Robolectric's MediaCodec hands its
 * input out unchanged (a pass-through "decoder"), and its AudioTrack reports what is written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioDecoderTest {
    /**
     * Collects every write to any AudioTrack, through the shadow's listener.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) -> played.write(data, 0, data.length);

    /**
     * The shadow's listener list and registered codecs are static, so they are cleared to keep
     * them out of later tests.
     */
    @After
    public void reset() {
        ShadowAudioTrack.removeAudioDataListener(sink);
        ShadowMediaCodec.clearCodecs();
    }

    /** Five 20 ms samples of 100 bytes each, then end of stream. */
    private static SampleSource samples() {
        final ArrayDeque<MediaSample> queue = new ArrayDeque<>();
        for (int i = 0; i < 5; i++) {
            byte[] pcm = new byte[100];
            // Each sample's bytes equal its index plus one, so played bytes show which sample they
            // came from; times run 0, 20000, up to 80000 µs.
            java.util.Arrays.fill(pcm, (byte) (i + 1));
            queue.add(new MediaSample(pcm, 0, 100, i * 20000L, 0));
        }
        // The last, empty sample carries 4, MediaCodec's end-of-stream flag value.
        queue.add(new MediaSample(new byte[0], 0, 0, 100000L, 4));
        return queue::poll;
    }

    /**
     * Reads the decoder's state by posting a callback and waiting until it has run.
     */
    private static AudioDecoderState stateOf(AudioDecoder decoder) {
        final AtomicReference<AudioDecoderState> state = new AtomicReference<>();
        decoder.post(new StateCallback<AudioDecoderState>() {
            @Override
            public void invoke(AudioDecoderState s) {
                state.set(s);
            }
        });
        Wait.until(() -> state.get() != null);
        return state.get();
    }

    @Test
    public void playsTheDecodedSamplesFromTheDrainPointOn() {
        // A codec for "audio/raw" with 512-byte buffers that copies its input to its output.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> out.put(in)));
        ShadowAudioTrack.addAudioDataListener(sink);
        final AudioDecoder decoder = new AudioDecoder((t, e) -> { throw new AssertionError(e); }, 1000000L, samples());
        final AtomicBoolean configured = new AtomicBoolean();
        final AtomicBoolean drained = new AtomicBoolean();
        decoder.post(new ConfigureDecoderCallback(decoder, MediaFormat.createAudioFormat("audio/raw", 8000, 1),
                error -> { throw new AssertionError(error); }, () -> configured.set(true)));
        // a seek to 40 ms: the samples before it are dropped unplayed
        decoder.post(new DrainUntilCallback(decoder, () -> drained.set(true), 40000L));
        decoder.post(new StartOutputCallback(decoder));
        // The 300 bytes are the three samples at 40000, 60000 and 80000 µs.
        Wait.until(() -> drained.get() && played.size() >= 300);
        Wait.until(() -> stateOf(decoder).codec == null);

        byte[] expected = new byte[300];
        for (int i = 0; i < 300; i++) {
            // Bytes 0-99 are 3, 100-199 are 4, and 200-299 are 5.
            expected[i] = (byte) (i / 100 + 3);
        }
        assertArrayEquals(expected, played.toByteArray());
        // The track is gone too once the stream has ended.
        assertNull(stateOf(decoder).audioTrack);
    }
}
