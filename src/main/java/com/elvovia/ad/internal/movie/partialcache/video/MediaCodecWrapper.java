/*
 * Holds one MediaCodec decoder created from a MIME type and wraps dequeuing and releasing of
 * output buffers. Other code uses the codec field directly for configure, start, flush, input
 * buffers, stop and release.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.os.Build;

import androidx.annotation.NonNull;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
final class MediaCodecWrapper {

    @NonNull
    final MediaCodec codec;

    MediaCodecWrapper(@NonNull String mimeType) throws IOException {
        codec = MediaCodec.createDecoderByType(mimeType);
    }

    final int dequeueOutput(@NonNull BufferInfo info, long timeoutUs) {
        return codec.dequeueOutputBuffer(info, timeoutUs);
    }

    final void releaseOutput(int bufferIndex, boolean render) {
        codec.releaseOutputBuffer(bufferIndex, render);
    }
}
