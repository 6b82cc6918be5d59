package com.elvovia.ad.internal.movie.partialcache;

import android.media.MediaCodec;

import androidx.annotation.NonNull;

/**
 * One demuxed access unit: data[offset, offset + size), its presentation time and MediaCodec
 * buffer flags (1 key frame, 4 end of stream).
 */
public final class MediaSample {
    @NonNull
    public final byte[] data;
    public final int offset;
    public final int size;
    public final long presentationTimeUs;
    public final int flags;
    public final boolean endOfStream;

    public MediaSample(@NonNull byte[] data, int offset, int size, long presentationTimeUs, int flags) {
        this.data = data;
        this.offset = offset;
        this.size = size;
        this.presentationTimeUs = presentationTimeUs;
        this.flags = flags;
        this.endOfStream = (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }
}
