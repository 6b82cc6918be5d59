/*
 * Opens a file for appending and runs all later work on it through one Handler. open posts a
 * truncation to the given size, and write and closeAsync post their work after it, so the handler
 * runs them in the order they were posted. Failures never throw to the caller. Instead they reach
 * the Listener as an AdError and close the stream, and any write after that reports a closed
 * writer.
 */
package com.elvovia.ad.internal.storage;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.util.Result;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileWriter {

    /**
     * Set to null by close; the posted tasks check for null to tell a closed or failed writer from
     * a live one.
     */
    @NonNull
    FileOutputStream stream;

    @NonNull
    private final Handler handler;

    @NonNull
    final Listener listener;

    public interface Listener {
        void onError(@NonNull AdError error);
    }

    private FileWriter(@NonNull FileOutputStream stream, @NonNull Handler handler, @NonNull Listener listener,
                       @NonNull Logger logger) {
        this.stream = stream;
        this.handler = handler;
        this.listener = listener;
    }

    // Open a file for appending, truncate it to `size` on the handler thread and return the writer.
    public static Result<FileWriter> open(@NonNull File file, final int size, @NonNull Handler handler,
                                          final @NonNull Listener listener, @NonNull Logger logger) {
        FileOutputStream stream;
        try {
            // Append mode makes each write go to the current end of the file, so after the posted
            // truncation writes continue from byte size; for a 100-byte file and size 40 they
            // start at byte 40.
            stream = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            return Result.failureFromCode(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_CONSTRUCT_ERROR);
        }
        final FileWriter writer = new FileWriter(stream, handler, listener, logger);
        writer.handler.post(new Runnable() {
            @Override
            public void run() {
                FileChannel channel = writer.stream.getChannel();
                try {
                    // FileChannel.truncate leaves the file unchanged when size is at or above its
                    // current length.
                    channel.truncate(size);
                } catch (IOException e) {
                    writer.listener.onError(new AdError(
                        ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_TRUNCATE_ERROR));
                    writer.close();
                }
            }
        });
        // Success is returned before the posted truncation has run, so a truncation failure
        // arrives later through the listener, not in this result.
        return Result.success(writer);
    }

    // Runs on the handler thread.
    final void close() {
        // Once stream is null, further calls return at once and do nothing.
        if (this.stream == null) return;
        try {
            this.stream.close();
        } catch (IOException e) {
            Log.getStackTraceString(e);
        }
        // The stream is nulled even when close threw, so the writer counts as closed either way.
        this.stream = null;
    }

    public final void closeAsync() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    public final void write(@NonNull final byte[] data, final int offset, final int length) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (stream == null) {
                    listener.onError(new AdError(ErrorCode.FILE_WRITER_WRITE_CLOSED_OR_BROKEN_WRITER));
                    close();
                } else {
                    try {
                        stream.write(data, offset, length);
                    } catch (IOException e) {
                        listener.onError(new AdError(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_WRITE_ERROR));
                        close();
                        return;
                    }
                }
            }
        });
    }
}
