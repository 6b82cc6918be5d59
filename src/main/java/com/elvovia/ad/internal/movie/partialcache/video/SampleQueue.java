/*
 * Keeps compressed samples in two deques. inputQueue holds samples waiting to enter the codec, and
 * outputQueue holds samples already sent, kept until output passes the latest key frame so a flush
 * can resend them. keyTimeUs is the latest key frame fed to the codec, and renderedUs is the key
 * frame up to which outputQueue was last trimmed.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.movie.partialcache.MediaSample;

import java.util.ArrayDeque;

public final class SampleQueue {
    final long maxBufferUs;
    @NonNull
    ArrayDeque<MediaSample> inputQueue;
    @NonNull
    ArrayDeque<MediaSample> outputQueue;
    public long renderedUs;
    long keyTimeUs;

    SampleQueue(long maxBufferUs) {
        this.maxBufferUs = maxBufferUs;
        inputQueue = new ArrayDeque<MediaSample>();
        outputQueue = new ArrayDeque<MediaSample>();
        renderedUs = 0;
        keyTimeUs = 0;
    }

    /** Once the last key frame sent to the codec is reached, drops the samples before it. */
    final void releaseUpTo(long timeUs) {
        // Trims once per new key frame, after output reaches it. For example, a key frame at
        // 2000000 and output at 2033000 drop every sent sample before 2000000 and set renderedUs.
        // Later calls then skip until another key frame is fed.
        if (keyTimeUs != renderedUs && keyTimeUs <= timeUs) {
            while (!outputQueue.isEmpty()) {
                if (outputQueue.peekFirst().presentationTimeUs >= keyTimeUs) {
                    break;
                }
                outputQueue.pollFirst();
            }
            renderedUs = keyTimeUs;
        }
    }

    final void enqueue(@NonNull MediaSample sample) {
        inputQueue.addLast(sample);
    }

    final boolean hasInput() {
        return !inputQueue.isEmpty();
    }

    /**
     * Compares the time span between the oldest and newest queued inputs against maxBufferUs. For
     * example, samples from 0 to 3000000 with a limit of 2000000 count as full, while a single
     * sample never does.
     */
    final boolean isFull() {
        if (inputQueue.isEmpty()) {
            return false;
        } else {
            return inputQueue.peekLast().presentationTimeUs - inputQueue.peekFirst().presentationTimeUs > maxBufferUs;
        }
    }
}
