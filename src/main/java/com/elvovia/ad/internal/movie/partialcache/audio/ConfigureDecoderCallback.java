/*
 * Creates, configures and starts a MediaCodec decoder for the given format and stores it in the
 * shared state, then runs onConfigured. A failure at either stage is passed to the callback as a
 * PlayerException, and onConfigured does not run.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.PlayerException;
import com.elvovia.ad.internal.handler.StateCallback;

import java.io.IOException;

public final class ConfigureDecoderCallback implements StateCallback {
    final MediaFormat format;
    final StateCallback callback;
    final Runnable onConfigured;

    public ConfigureDecoderCallback(AudioDecoder audioDecoder, MediaFormat mediaFormat, StateCallback stateCallback, Runnable runnable) {
        format = mediaFormat;
        callback = stateCallback;
        onConfigured = runnable;
    }

    @Override
    public final void invoke(Object obj) {
        AudioDecoderState audioDecoderState = (AudioDecoderState) obj;
        MediaCodec mediaCodec;
        try {
            mediaCodec = MediaCodec.createDecoderByType(format.getString("mime"));
            // The codec is stored before configure, so if configure or start fails the state still
            // holds it while configured stays false.
            audioDecoderState.codec = mediaCodec;
        }  catch (IOException e) {
            callback.invoke(new PlayerException(ErrorCode.AUDIO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED, "MediaCodec.createDecoderByType() failed for audio", e));
            return;
        }
        try {
            // No surface, crypto or flags are given, because OutputCallback reads the output back
            // as bytes.
            mediaCodec.configure(format, null, null, 0);
            audioDecoderState.codec.start();
        } catch (Exception e) {
            callback.invoke(new PlayerException(ErrorCode.AUDIO_PLAYER_ERROR_MEDIA_CODEC_CONFIGURE_FAILED, "Cannot configure AudioDecoder", e));
            return;
        }
        audioDecoderState.configured = true;
        onConfigured.run();
    }
}
