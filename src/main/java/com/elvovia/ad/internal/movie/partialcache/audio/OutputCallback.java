/*
 * Each run drains one decoded buffer from the codec into an AudioTrack and then reposts itself.
 * OutputNextCallback calls queueInput with a fresh OutputCallback, so feeding input and draining
 * output alternate on the decoder thread. The track is built from the codec output format on the
 * first run and again on a format change. The loop ends when the codec is gone, when an empty
 * output buffer arrives, or when the codec has nothing left after input ended; the last two
 * release both track and codec. It also ends when flushOnly is set and the track has been
 * released.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.elvovia.ad.internal.handler.StateCallback;

import java.nio.ByteBuffer;

final class OutputCallback implements StateCallback {
    final AudioDecoder decoder;
    /**
     * When true, a missing track ends the loop instead of being created. OutputNextCallback sets
     * it once a track has started, so a pause that drops the track stops the loop.
     */
    final boolean flushOnly;

    OutputCallback(AudioDecoder audioDecoder, boolean flushOnly) {
        decoder = audioDecoder;
        this.flushOnly = flushOnly;
    }

    @Override
    public final void invoke(Object obj) {
        AudioDecoderState state = (AudioDecoderState) obj;
        if (state.codec == null) {
            return;
        }
        if (state.audioTrack != null || !this.flushOnly) {
            boolean started = false;
            if (state.audioTrack == null) {
                AudioDecoder.releaseAudioTrack(state);
                MediaFormat sampleFormat = state.codec.getOutputFormat();
                // The pcm-encoding key is read only on API 24 and later; otherwise 16-bit PCM is
                // assumed.
                int encoding = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && sampleFormat.containsKey("pcm-encoding") ? sampleFormat.getInteger("pcm-encoding") : AudioFormat.ENCODING_PCM_16BIT;
                int channelCount = sampleFormat.getInteger("channel-count");
                // Example: a channel-count of 2 gives CHANNEL_OUT_STEREO, and 1 gives
                // CHANNEL_OUT_MONO.
                int channels = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;

                int sampleRate = sampleFormat.getInteger("sample-rate");
                int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channels, encoding);
                // The buffer is the minimum size for this format.
                state.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, encoding, bufferSize, AudioTrack.MODE_STREAM);
                state.audioTrack.play();

                started = true;
            }

            StateCallback releaseOnEndCallback = new ReleaseOnEndCallback(this);

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int dequeued = state.codec.dequeueOutputBuffer(bufferInfo, 0);
            if (dequeued >= 0) {
                if (state.audioTrack != null) {
                    // An empty output buffer is taken as the end of output and releases the track
                    // and codec.
                    if (bufferInfo.size <= 0) {
                        releaseOnEndCallback.invoke(state);
                        return;
                    }
                    ByteBuffer buffer = state.codec.getOutputBuffers()[dequeued];
                    // Copies exactly size bytes starting at the buffer offset. The buffer then
                    // goes back to the codec unrendered, since there is no surface.
                    buffer.position(bufferInfo.offset);
                    byte[] decodedData = new byte[bufferInfo.size];
                    buffer.get(decodedData, 0, bufferInfo.size);
                    state.audioTrack.write(decodedData, 0, bufferInfo.size);
                    state.codec.releaseOutputBuffer(dequeued, false);
                }
            } else if (dequeued == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // With no output ready and no more input coming, decoding is finished.
                if (state.inputEnded) {
                    releaseOnEndCallback.invoke(state);
                    return;
                }
            } else if (dequeued == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Output format changed: recreate the track for the new format.
                AudioDecoder.releaseAudioTrack(state);
                MediaFormat sampleFormat = state.codec.getOutputFormat();
                int encoding = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && sampleFormat.containsKey("pcm-encoding") ? sampleFormat.getInteger("pcm-encoding") : AudioFormat.ENCODING_PCM_16BIT;
                int chanCount = sampleFormat.getInteger("channel-count");
                int channels = chanCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : chanCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
                int sampleRate = sampleFormat.getInteger("sample-rate");
                int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channels, encoding);
                state.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, encoding, bufferSize, AudioTrack.MODE_STREAM);
                state.audioTrack.play();
                started = true;
            }

            // Other status codes, and try-again before input ends, fall through to here so the
            // loop keeps polling.
            decoder.post(new OutputNextCallback(this, started));
            return;
        }
    }
}
