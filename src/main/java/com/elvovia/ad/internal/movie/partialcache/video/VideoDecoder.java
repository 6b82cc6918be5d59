/*
 * Owns the shared DecodeState and a sample source, and does all decoder work on one handler thread
 * by posting StateCallback objects that receive the state. Samples move from the source into the
 * SampleQueue through queueSamples, then into codec input buffers through feedCodecInput. Decoded
 * frames are handled by the seek and drain callbacks. syncAndRun sets the video clock to the last
 * output time before running a task.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import com.elvovia.ad.internal.handler.StateCallback;
import com.elvovia.ad.internal.handler.StateHandler;
import com.elvovia.ad.internal.movie.partialcache.MediaSample;
import com.elvovia.ad.internal.movie.partialcache.SampleSource;

import java.nio.ByteBuffer;

/**
 * Creates and manages a MediaCodec video decoder, that can only be accessed within a specific
 * thread with a {@link StateHandler}.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoDecoder extends StateHandler<DecodeState> {

    static final String TAG =
            "com.elvovia.ad.internal.movie.partialcache.video.c";
    final SampleSource sampleSource;

    public interface ReleaseListener {
        void onResult(boolean success);
    }

    public VideoDecoder(
            Thread.UncaughtExceptionHandler handler,
            long maxBufferUs,
            SampleSource sampleSource) {
        // The state is built here with the buffer limit and handed to the handler, which passes it
        // to each posted callback.
        super("com.elvovia.ad.MediaCodecVideo", new DecodeState(maxBufferUs), handler);
        this.sampleSource = sampleSource;
    }

    /**
     * Clearing the field ends the pending seek; DriveCallback checks that field to decide whether
     * to keep seeking.
     */
    static void runSeekCallback(DecodeState state) {
        if (state.seekCallback != null) {
            state.seekCallback.run();
            // Immediately set null to avoid redundant invocation.
            state.seekCallback = null;
        }
    }

    final void queueSamples(DecodeState state) {
        // Stops at end of stream, when the queued span exceeds maxBufferUs, or when the source
        // returns null because no sample is available yet.
        while (!state.inputEnded && !state.sampleQueue.isFull()) {
            final MediaSample sample = sampleSource.nextSample();
            if (sample == null) {
                break;
            }
            state.sampleQueue.enqueue(sample);
            if (sample.endOfStream) {
                state.inputEnded = true;
            }
        }
    }

    static boolean feedCodecInput(DecodeState state) {
        // A timeout of 0 means no waiting. A negative index means no input buffer is free, and the
        // sample stays in the queue.
        final int inputIndex = state.codec.codec.dequeueInputBuffer(0);
        if (inputIndex < 0) {
            return false;
        }
        ByteBuffer inputBuffer;
        // Below API 21 the buffer comes from the array returned by getInputBuffers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            inputBuffer = state.codec.codec.getInputBuffers()[inputIndex];
        } else {
            inputBuffer = state.codec.codec.getInputBuffer(inputIndex);
        }
        // Move the next sample from the input queue to the output queue.
        final SampleQueue sampleQueue = state.sampleQueue;
        final MediaSample sample = sampleQueue.inputQueue.pollFirst();
        if (sample != null) {
            // Flag 1 marks a key frame.
            if (sample.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                sampleQueue.keyTimeUs = sample.presentationTimeUs;
            }
            sampleQueue.outputQueue.addLast(sample);
        }
        final ByteBuffer buf = ByteBuffer.wrap(sample.data, sample.offset, sample.size);
        // MediaCodec wants the Annex B format H.264, but the samples hold NAL units prepended
        // with an int32 length, so each length is replaced with a start code.
        inputBuffer.clear();
        // Each record is a 4-byte length followed by that many bytes. For example, length 5 and
        // its 5 bytes become 00 00 00 01 plus those 5 bytes. Copying stops at a length that is
        // negative, runs past the sample, or would overflow the input buffer.
        while (buf.remaining() >= 4) {
            final int len = buf.getInt();
            final byte[] magic = new byte[]{0, 0, 0, 1};
            if (len < 0 || len > buf.remaining()
                    || inputBuffer.remaining() < magic.length + len) {
                break;
            }
            inputBuffer.put(magic);
            // Copies straight from the backing array at buf's position, which this bulk put does
            // not move, so the position is advanced by hand.
            inputBuffer.put(buf.array(), buf.position(), len);
            buf.position(buf.position() + len);
        }
        // The count of bytes written becomes the queued size. For example, units of 5 and 3 bytes
        // give 4+5+4+3 = 16.
        int length = inputBuffer.position();
        inputBuffer.position(0);
        inputBuffer.limit(length);
        // The sample's flags are passed through, so key frame and end-of-stream markers reach the
        // codec.
        state.codec.codec.queueInputBuffer(inputIndex, 0, length, sample.presentationTimeUs, sample.flags);
        // DrainOutputCallback compares this with its lookahead boundary to decide whether to ask
        // for more input.
        state.lastInputTimeUs = sample.presentationTimeUs;
        return true;
    }

    static void feedAllInput(DecodeState state) {
        // Ends when the queue is empty or the codec has no free input buffer.
        while (state.sampleQueue.hasInput()) {
            if (!feedCodecInput(state)) {
                break;
            }
        }
    }

    final void feedDecoder(DecodeState state) {
        queueSamples(state);
        feedAllInput(state);
    }

    public final void syncAndRun(final Runnable runnable) {
        // Posted rather than run directly, so it follows callbacks already queued. clockUs then
        // becomes the base of DrainOutputCallback's lookahead window.
        post(new StateCallback() {
            @Override
            public final void invoke(Object obj) {
                DecodeState st = (DecodeState)obj;
                st.clockUs = st.outputTimeUs;
                runnable.run();
            }
        });
    }
}
