/*
 * Stores files flat in one directory, using each key directly as the file name, and reports I/O
 * outcomes as Result values instead of throwing. writeFile replaces a file's contents, loadFile
 * reads it into an array sized from the file's length, and listKeys returns the directory's names.
 * Failures carry an AdError holding the key, or the directory's name when listing fails.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.util.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Files in one directory, each stored under its key as the file name.
 */
public final class FileStorage {
    @NonNull
    private final File directory;
    @NonNull
    public final Logger logger;

    public FileStorage(@NonNull File directory, @NonNull Logger logger) {
        this.directory = directory;
        this.logger = logger;
        // The outcome is not checked; if the directory is missing, later writes, loads and
        // listings come back as failures.
        directory.mkdirs();
    }

    @NonNull
    public File getFile(@NonNull String key) {
        return new File(directory, key);
    }

    @NonNull
    public Result<Void> writeFile(@NonNull String key, @NonNull byte[] data) {
        try (FileOutputStream out = new FileOutputStream(getFile(key))) {
            out.write(data);
            return Result.success(null);
        } catch (IOException e) {
            return Result.failure(new AdError(ErrorCode.FILE_STORAGE_WRITE_ERROR, key, e));
        }
    }

    @NonNull
    public Result<FileData> loadFile(@NonNull String key) {
        File file = getFile(key);
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int length = 0;
            int n;
            // A read may return fewer bytes than asked, so this loops. A file that grew after its
            // length was taken is cut at the old size, and one that shrank yields a length below
            // data.length.
            while (length < data.length && (n = in.read(data, length, data.length - length)) != -1) {
                length += n;
            }
            return Result.success(new FileData(data, length));
        } catch (IOException e) {
            return Result.failure(new AdError(ErrorCode.FILE_STORAGE_READ_ERROR, key, e));
        }
    }

    @NonNull
    public Result<List<String>> listKeys() {
        String[] names = directory.list();
        if (names == null) {
            return Result.failure(new AdError(ErrorCode.FILE_STORAGE_LIST_ERROR, directory.getName(), null));
        }
        return Result.success((List<String>) new ArrayList<>(Arrays.asList(names)));
    }
}
