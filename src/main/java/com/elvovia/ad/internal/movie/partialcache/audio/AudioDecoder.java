/*
 * Runs audio decoding on a handler thread around one shared AudioDecoderState that holds a sample
 * queue, a MediaCodec and an AudioTrack. Samples come from the SampleSource through fillQueue and
 * are moved into codec input buffers by queueInput. The callback classes in this package configure
 * the codec, drain output, seek and release, all against the same state. A codec or track that one
 * posted callback creates or nulls is what the next one sees.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.annotation.TargetApi;
import android.media.AudioTrack;
import android.media.MediaCodec;

import com.elvovia.ad.internal.handler.StateCallback;
import com.elvovia.ad.internal.handler.StateHandler;
import com.elvovia.ad.internal.movie.partialcache.MediaSample;
import com.elvovia.ad.internal.movie.partialcache.SampleSource;

import java.nio.ByteBuffer;

@TargetApi(16)
public class AudioDecoder extends StateHandler<AudioDecoderState> {
    static final String TAG = "com.elvovia.ad.internal.movie.partialcache.audio.a";
    final SampleSource sampleSource;

    public AudioDecoder(Thread.UncaughtExceptionHandler uncaughtExceptionHandler, long maxBufferUs, SampleSource sampleSource) {
        super("com.elvovia.ad.MediaCodecAudio", new AudioDecoderState(maxBufferUs), uncaughtExceptionHandler);
        this.sampleSource = sampleSource;
    }

    /**
     * An end-of-stream sample also sets inputEnded, which lets OutputCallback tell a finished
     * codec from one that is waiting for input.
     */
    static void addSample(AudioDecoderState audioDecoderState, MediaSample mediaSample) {
        audioDecoderState.samples.addLast(mediaSample);
        if (mediaSample.endOfStream) {
            audioDecoderState.inputEnded = true;
        }
    }

    static void releaseAudioTrack(AudioDecoderState audioDecoderState) {
        AudioTrack audioTrack = audioDecoderState.audioTrack;
        if (audioTrack == null) {
            return;
        }
        audioTrack.stop();
        // Nulling the field makes later calls return early, and it tells OutputCallback and
        // StartOutputCallback that no track exists.
        audioDecoderState.audioTrack.release();
        audioDecoderState.audioTrack = null;
    }

    public final void pause(final Runnable runnable) {
        // Uses postAtFront rather than post. Dropping the track ends an output loop that has
        // already started one, and the codec flush discards data still inside the codec.
        postAtFront(new StateCallback() {
            @Override
            public final void invoke(Object obj) {
                AudioDecoderState audioDecoderState = (AudioDecoderState) obj;
                AudioDecoder.releaseAudioTrack(audioDecoderState);
                if (audioDecoderState.codec != null) {
                    audioDecoderState.codec.flush();
                }
                runnable.run();
            }
        });
    }

    public final void flush(final boolean clearSampleQueue, final Runnable runnable) {
        post(new StateCallback() {
            @Override
            public final void invoke(Object obj) {
                AudioDecoderState audioDecoderState = (AudioDecoderState) obj;
                if (audioDecoderState.codec != null) {
                    audioDecoderState.codec.flush();
                    if (clearSampleQueue) {
                        audioDecoderState.samples.clear();
                    }
                }
                runnable.run();
            }
        });
    }

    final void fillQueue(AudioDecoderState audioDecoderState) {
        // Stops when the queue is full or the source returns null; a null is never queued.
        while (!audioDecoderState.isQueueFull()) {
            MediaSample mediaSample = sampleSource.nextSample();
            if (mediaSample == null) {
                return;
            }
            addSample(audioDecoderState, mediaSample);
        }
    }

    public final void queueInput(final StateCallback<AudioDecoderState> stateCallback) {
        post(new StateCallback() {
            @Override
            public final void invoke(Object obj) {
                AudioDecoderState audioDecoderState = (AudioDecoderState) obj;
                int inputIndex;
                if (audioDecoderState.codec != null) {
                    fillQueue(audioDecoderState);
                    // Hand queued samples to the codec while it has free input buffers.
                    while (!audioDecoderState.samples.isEmpty() && (inputIndex = audioDecoderState.codec.dequeueInputBuffer(0L)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        MediaSample sample = audioDecoderState.samples.pollFirst();
                        ByteBuffer byteBuffer = audioDecoderState.codec.getInputBuffers()[inputIndex];
                        // Rewinding first makes the sample start at index 0, which matches the
                        // offset 0 passed to queueInputBuffer.
                        byteBuffer.rewind();
                        byteBuffer.put(sample.data, sample.offset, sample.size);
                        byteBuffer.rewind();
                        audioDecoderState.codec.queueInputBuffer(inputIndex, 0, sample.size, sample.presentationTimeUs, sample.flags);
                    }
                }
                // Runs even when there is no codec or no free buffer, so the chained step always
                // follows.
                stateCallback.invoke(audioDecoderState);
            }
        });
    }

    final void finishPending(AudioDecoderState audioDecoderState) {
        fillQueue(audioDecoderState);
        // The field is cleared before the runnable runs, so DrainCheckCallback stops draining and
        // the runnable may start a new drain. Callers must make sure it is non-null.
        Runnable runnable = audioDecoderState.drainCallback;
        audioDecoderState.drainCallback = null;
        runnable.run();
    }
}
