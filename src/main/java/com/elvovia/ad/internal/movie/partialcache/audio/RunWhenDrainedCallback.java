/*
 * Registers a one-shot runnable that fires once the sample queue is full. It tries right after
 * topping up the queue, and otherwise DrainCheckCallback fires it later. With no codec, the task
 * runs at once.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.StateCallback;

public final class RunWhenDrainedCallback implements StateCallback {
    final AudioDecoder decoder;
    final Runnable task;

    public RunWhenDrainedCallback(AudioDecoder audioDecoder, Runnable runnable) {
        decoder = audioDecoder;
        task = runnable;
    }

    @Override
    public final void invoke(Object obj) {
        AudioDecoderState audioDecoderState = (AudioDecoderState) obj;
        if (audioDecoderState.codec == null) {
            task.run();
            return;
        }
        // This replaces any runnable already waiting, and the replaced one never runs.
        audioDecoderState.bufferedCallback = task;
        decoder.fillQueue(audioDecoderState);

        if (audioDecoderState.bufferedCallback != null && audioDecoderState.isQueueFull()) {
            Runnable runnable = audioDecoderState.bufferedCallback;
            audioDecoderState.bufferedCallback = null;
            runnable.run();
        }
    }
}
