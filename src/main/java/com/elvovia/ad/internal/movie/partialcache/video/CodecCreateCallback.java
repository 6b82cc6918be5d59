/*
 * Creates and starts a video MediaCodec decoder on the handler thread and stores it in the shared
 * DecodeState, where later callbacks look for a non-null codec. A creation failure and a configure
 * or start failure are reported separately through the callback, each as a PlayerException with
 * its own error code. In either failure case onConfigured is not run.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.media.MediaFormat;
import android.view.Surface;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.PlayerException;
import com.elvovia.ad.internal.handler.StateCallback;

import java.io.IOException;

public final class CodecCreateCallback implements StateCallback {
    final MediaFormat format;
    final StateCallback callback;
    final Surface surface;
    final Runnable onConfigured;

    public CodecCreateCallback(
            VideoDecoder decoder, MediaFormat format, StateCallback callback, Surface surface,
            Runnable onConfigured) {
        this.format = format;
        this.callback = callback;
        this.surface = surface;
        this.onConfigured = onConfigured;
    }

    @Override
    public final void invoke(Object obj) {
        DecodeState state = (DecodeState)obj;
        try {
            // The decoder type comes from the format's MIME string. If creation throws
            // IOException, the assignment never happens and state.codec keeps its previous value.
            state.codec = new MediaCodecWrapper(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            callback.invoke(new PlayerException(ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED,
                    "MediaCodec.createDecoderByType() failed for video", e));
            return;
        }
        try {
            // A null crypto and flags 0 configure a plain decoder that renders to the given
            // surface. If configure or start throws, state.codec still holds the new wrapper,
            // whose codec was not started.
            state.codec.codec.configure(format, surface, null, 0);
            state.codec.codec.start();
        } catch (Exception e) {
            callback.invoke(new PlayerException(ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CONFIGURE_FAILED,
                    "Cannot configure VideoDecoder " + surface, e));
            return;
        }
        // Reached only after creation, configure and start have all succeeded.
        onConfigured.run();
    }
}
