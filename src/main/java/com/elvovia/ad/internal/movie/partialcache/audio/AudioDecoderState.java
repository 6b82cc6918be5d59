package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.AudioTrack;
import android.media.MediaCodec;

import com.elvovia.ad.internal.movie.partialcache.MediaSample;

import java.util.ArrayDeque;

/**
 * Mutable state of the audio decoder, used only on its handler thread. The sample queue counts as
 * full once it spans more than maxBufferUs, or once the input has ended.
 */
public final class AudioDecoderState {
    final long maxBufferUs;
    final ArrayDeque<MediaSample> samples = new ArrayDeque<>();
    MediaCodec codec;
    AudioTrack audioTrack;
    boolean inputEnded;
    boolean configured;
    Runnable drainCallback;
    Runnable bufferedCallback;
    long drainUntilTime;
    long baseTime;

    AudioDecoderState(long maxBufferUs) {
        this.maxBufferUs = maxBufferUs;
    }

    boolean isQueueFull() {
        if (inputEnded) {
            return true;
        }
        return !samples.isEmpty()
                && samples.peekLast().presentationTimeUs - samples.peekFirst().presentationTimeUs > maxBufferUs;
    }
}
