package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaCodec.BufferInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.PriorityQueue;

/** Mutable state for video decoding, used within state handler. */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class DecodeState {

    /** A decoded output buffer of the codec, ordered by presentation time. */
    static final class OutputBuffer implements Comparable {
        /**
         * Index returned by dequeueOutputBuffer; it must be handed back exactly once through
         * releaseOutputBuffer.
         */
        final int bufferIndex;
        final BufferInfo info;

        OutputBuffer(int bufferIndex, BufferInfo info) {
            this.bufferIndex = bufferIndex;
            this.info = info;
        }

        @Override
        public final int compareTo(@NonNull Object o) {
            // The queue head is the earliest presentation time, whatever order the buffers were
            // dequeued in.
            OutputBuffer other = (OutputBuffer)o;
            // We assume that the difference is within an int range. Otherwise wrong.
            return (int)(info.presentationTimeUs - other.info.presentationTimeUs);
        }
    }

    /**
     * Null before creation and after release; callbacks check it before touching the codec.
     */
    @Nullable
    MediaCodecWrapper codec;

    /**
     * Final video clock that the video decoder has seen. This updates at the end of seek
     * and on sync.
     */
    long clockUs;

    /** The timestamp of the decoder output returned lastly. */
    public long outputTimeUs;

    /** The target timestamp of the seek. */
    long targetTimeUs;

    /** The timestamp of the input that the decoder consumed lastly. */
    long lastInputTimeUs;

    /** The timestamp of the output that the decoder produces lastly. */
    long lastOutputTimeUs;

    /** The priority queue of outputs that the decoder produced, ordered by presentation time. */
    final PriorityQueue<OutputBuffer> pendingOutputs;

    /** The queue of samples to send to the decoder, filled from the sample source. */
    @NonNull
    public SampleQueue sampleQueue;

    /**
     * Set once a sample marked end of stream has been taken from the source; after that no more
     * samples are pulled.
     */
    boolean inputEnded;

    /** Invoked when the seek is finished. Non-null if a seek has been issued. */
    @Nullable
    Runnable seekCallback;

    /** Invoked once the input has ended or the sample queue is full. */
    @Nullable
    Runnable drainCallback;

    /**
     * Both time markers start at zero, so before any input the lookahead check in the drain
     * compares against 0.
     */
    DecodeState(long maxBufferUs) {
        pendingOutputs = new PriorityQueue<OutputBuffer>();
        sampleQueue = new SampleQueue(maxBufferUs);
        lastInputTimeUs = 0;
        lastOutputTimeUs = 0;
    }
}
