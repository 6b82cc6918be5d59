package com.elvovia.ad.internal.movie.partialcache.video;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;

import com.elvovia.ad.internal.handler.StateCallback;
import com.elvovia.ad.internal.movie.partialcache.NeedInputListener;
import com.elvovia.ad.internal.util.NoOpRunnable;

/**
 * One drain step: takes at most one output without waiting, renders the earliest pending frame if
 * due, releases the codec at the end, otherwise may ask for input.
 */
public final class DrainOutputCallback implements StateCallback {
    final VideoDecoder videoDecoder;
    final VideoDecoder.ReleaseListener releaseListener;
    final NeedInputListener onNeedInput;
    final long lookaheadUs;
    final int endTimeUs;

    public DrainOutputCallback(
            VideoDecoder decoder,
            VideoDecoder.ReleaseListener releaseListener,
            NeedInputListener onNeedInput,
            long lookaheadUs,
            int endTimeUs) {
        this.videoDecoder = decoder;
        this.releaseListener = releaseListener;
        this.onNeedInput = onNeedInput;
        this.lookaheadUs = lookaheadUs;
        this.endTimeUs = endTimeUs;
    }

    /**
     * The listener gets false when there was no codec to release.
     */
    private void releaseCodec(DecodeState state) {
        boolean releaseSuccess = false;
        if (state.codec != null) {
            releaseSuccess = true;
            state.codec.codec.stop();
            state.codec.codec.release();
            state.codec = null;
        }
        releaseListener.onResult(releaseSuccess);
    }

    @Override
    public final void invoke(Object obj) {
        DecodeState state = (DecodeState)obj;
        // With clockUs 1,000,000 and lookaheadUs 100,000, frames before 1,100,000 may be rendered.
        final long nextClockUs = state.clockUs + lookaheadUs;

        // Without a codec every drain reports an unsuccessful release.
        if (state.codec == null) {
            releaseCodec(state);
            return;
        }

        final BufferInfo info = new BufferInfo();
        final int outputIndex = state.codec.dequeueOutput(info, 0);
        if (outputIndex >= 0) {
            state.pendingOutputs.add(new DecodeState.OutputBuffer(outputIndex, info));
            // Immediately enqueue more input so the decoder can proceed asynchronously.
            videoDecoder.post(new FeedThenRunCallback(videoDecoder, NoOpRunnable.INSTANCE));
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // We still have to drop them.
            state.pendingOutputs.clear();
        }

        // Release the decoder if the input has ended and no output other than the zero-size
        // buffer notifying the end of stream is pending.
        final boolean shouldReleaseCodec = state.inputEnded
                && (state.pendingOutputs.isEmpty() || state.pendingOutputs.peek().info.size <= 0);

        // Render the next output if it is within the lookahead boundary.
        if (!state.pendingOutputs.isEmpty()) {
            DecodeState.OutputBuffer outputBuffer = state.pendingOutputs.peek();
            // At end of input a zero-size head is the end-of-stream marker and is never rendered.
            if ((!state.inputEnded || outputBuffer.info.size > 0) &&
                    outputBuffer.info.presentationTimeUs < nextClockUs) {
                outputBuffer = state.pendingOutputs.remove();
                // Rendering hands the index back, so it is removed from the queue first.
                state.codec.releaseOutput(outputBuffer.bufferIndex, true);
                state.outputTimeUs = outputBuffer.info.presentationTimeUs;
                state.lastOutputTimeUs = state.outputTimeUs;
                // Lets the sample queue drop samples before the last key frame once it is reached.
                state.sampleQueue.releaseUpTo(state.outputTimeUs);
            }
        }

        if (shouldReleaseCodec) {
            // The end marker carries no frame, so the position jumps to endTimeUs.
            state.outputTimeUs = endTimeUs; // Advance the output timestamp anyway in this case.
            releaseCodec(state);
            return;
        }

        // Request more input if no output is pending and the last input is before the
        // lookahead boundary.
        if (!state.inputEnded && state.pendingOutputs.isEmpty() &&
                state.lastInputTimeUs < nextClockUs) {
            // Input is requested only when nothing is pending, so a backlog of frames does not
            // pull more samples.
            onNeedInput.onNeedInput();
        }
    }
}
