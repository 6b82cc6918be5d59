/*
 * Turns an image referenced by a URI into two JPEG copies in the app cache directory: a large copy
 * and a thumbnail, each shrunk so its longer side is 1200 or 200 pixels when the source is larger.
 * Both copies are rotated upright from the EXIF orientation when the source is JPEG. The
 * constructor runs createScaledFile twice. Each run checks the MIME type with isJpeg, reads the
 * orientation with getExifRotation, then decodes, scales, rotates and compresses the image. The
 * object keeps the source URI and both output files until deleteFiles removes the files.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageAttachment extends BaseSerializable {
    private static final long serialVersionUID = 2514531418244650763L;

    private Uri uri;
    private File resizedFile;
    private File thumbnailFile;

    /**
     * Builds the large copy first and then the thumbnail, reading the URI afresh each time. If the
     * first call throws, the constructor fails and no thumbnail file is made.
     */
    public ImageAttachment(Context context, Uri uri) throws IOException {
        this.uri = uri;

        resizedFile = createScaledFile(context, uri, "resized_", 1200, 100);
        thumbnailFile = createScaledFile(context, this.uri, "thumbnail_", 200, 100);
    }

    /**
     * Returns a file-system path for the URI, or null. For content URIs the path comes from the
     * MediaStore DATA column of the first row; for file URIs it is the URI path; any other scheme
     * gives null.
     */
    private String getFilePath(Context context, Uri uri) {
        String filePath = null;
        if (uri.getScheme().equalsIgnoreCase("content")) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{ MediaStore.Images.ImageColumns.DATA }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The projection asks for a single column, so it sits at index 0.
                    int columnIndex = 0;
                    filePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        }
        else if (uri.getScheme().equalsIgnoreCase("file")) {
            filePath = uri.getPath();
        }
        return filePath;
    }

    @NonNull
    private String md5(@NonNull String str) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("MD5");
        digester.update(str.getBytes());
        byte[] bytes = digester.digest();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // For a byte, %02x prints the unsigned value with a leading zero, so -1 becomes "ff"
            // and 5 becomes "05".
            String hex = String.format("%02x", bytes[i]);
            buffer.append(hex);
        }
        return buffer.toString();
    }

    /**
     * Returns the EXIF rotation in degrees (90, 180 or 270), or -1 when none is found. It tries
     * three sources in turn, and each later one runs only while orientation is still null. Every
     * failure is swallowed so the next source can be tried.
     */
    private int getExifRotation(Context context, @NonNull Uri uri) {
        Integer orientation = null;

        // Reading EXIF from an InputStream needs the ExifInterface constructor added in API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(uri);
                ExifInterface exifInterface = new ExifInterface(is);
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            }
            catch (Exception exception) {
            }
            finally {
                if (is != null) {
                    try { is.close(); } catch (Exception exception) {}
                }
            }
        }

        // 파일 경로 기반으로 접근하는 부분.
        if (orientation == null) {
            // The path lookup is only tried below Android 10, where direct paths from the DATA
            // column can usually be opened.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    String filePath = getFilePath(context, uri);
                    if (filePath != null) {
                        ExifInterface exifInterface = new ExifInterface(filePath);
                        orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    }
                }
                catch (Exception exception) {
                }
            }
        }

        // 임시 파일로 저장한 후 exif 정보를 읽는다.
        if (orientation == null) {
            InputStream is = null;
            FileOutputStream fos = null;
            File tempFile = null;
            try {
                File cacheDir = context.getCacheDir();
                if (!cacheDir.exists()) cacheDir.mkdirs();
                // Hashing the URI together with the current time gives a temporary file name
                // unique per URI and per call.
                String md5 = md5(uri.toString() + "_" + System.currentTimeMillis());
                tempFile = new File(cacheDir.getPath() + File.separator + "temp_exif_loading_" + md5 + ".jpg");
                is = context.getContentResolver().openInputStream(uri);
                fos = new FileOutputStream(tempFile);
                byte[] buffer = new byte[8192];
                int cnt;
                while ((cnt = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, cnt);
                }
                fos.flush();
                // Syncing puts the copied bytes on disk before ExifInterface opens the file by
                // path.
                fos.getFD().sync();
                ExifInterface exifInterface = new ExifInterface(tempFile.getAbsolutePath());
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            }
            catch (Exception exception) {
            }
            finally {
                try { if (is != null) is.close(); } catch (Exception exception) {}
                try { if (fos != null) fos.close(); } catch (Exception exception) {}
                // The temporary copy is deleted whether or not the EXIF read succeeded.
                try { if (tempFile != null) tempFile.delete(); } catch (Exception exception) {}
            }
        }

        // Normal, flipped or transposed orientations, and a missing tag, all leave -1.
        int rotation = -1;
        if (orientation != null) {
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        }
        return rotation;
    }

    /**
     * Uses the provider's MIME_TYPE column when there is one, and otherwise decodes only the
     * header. A FileNotFoundException from opening the stream reaches the caller.
     */
    private boolean isJpeg(Context context, Uri uri) throws FileNotFoundException {
        String mimeType = null;
        InputStream is = null;

        // Content Provider로부터 MIME 타입을 얻어올 시도한다.
        if (uri.getScheme().equalsIgnoreCase("content")) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{ MediaStore.Images.ImageColumns.MIME_TYPE }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = 0;
                    mimeType = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        }

        // 못 얻었다면 스트림을 decode해본다.
        if (mimeType == null) {
            try {
                is = context.getContentResolver().openInputStream(uri);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, opts);
                // outMimeType stays null when the stream cannot be decoded, so the method then
                // returns false.
                mimeType = opts.outMimeType;
            }
            finally {
                if (is != null) {
                    try { is.close(); } catch (Exception e) {}
                }
            }
        }

        return "image/jpeg".equalsIgnoreCase(mimeType) || "image/jpg".equalsIgnoreCase(mimeType);
    }

    /**
     * Writes a JPEG at the given quality to the cache directory, named from the prefix plus the
     * current time in milliseconds, and returns that file. Images no larger than maxImageSize on
     * both sides keep their size and are only rotated.
     */
    public File createScaledFile(Context context, Uri uri, String filePrefix, int maxImageSize, int quality) throws IOException {
        File scaledFile = null;

        File cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) cacheDir.mkdirs();
        scaledFile = new File(cacheDir.getPath() + File.separator + filePrefix + System.currentTimeMillis() + ".jpg");

        int exifRotation = 0;

        try {
            // 미디어로 지원하는 jpg의 경우에는 회전 정보를 확인한다.
            if (isJpeg(context, uri)) {
                int rotation = getExifRotation(context, uri);
                // -1 from getExifRotation means no rotation, so exifRotation stays 0.
                if (rotation != -1) exifRotation = rotation;
            }
        }
        catch (Exception exception) {
            // Any failure while checking type or orientation just leaves the image unrotated.
            exifRotation = 0;
        }

        // bound만 먼저 구해서 sampleSize를 구한다.
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opts);

            // These are -1 when the bounds decode fails.
            int width = opts.outWidth;
            int height = opts.outHeight;

            if (is != null) {
                try { is.close(); } catch (Exception e) {}
            }

            // 가로, 세로 중 하나라도 크면 축소한다.
            if (width > maxImageSize || height > maxImageSize) {
                // Integer division gives the subsampling step. For a 4000x3000 source and a limit
                // of 1200 it is 3, which the decoder may round down to 2, giving about 2000x1500.
                int inSampleSize = Math.max(width, height) / maxImageSize;
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = inSampleSize;

                Bitmap resizedBitmap = null;

                is = context.getContentResolver().openInputStream(uri);
                FileOutputStream fos = null;
                try {
                    resizedBitmap = BitmapFactory.decodeStream(is, null, opts);
                    int resizedHeight = resizedBitmap.getHeight();
                    int resizedWidth = resizedBitmap.getWidth();
                    // The matrix then scales the subsampled bitmap to the exact limit. Continuing
                    // the example, 1200 / 2000 = 0.6 turns 2000x1500 into 1200x900.
                    float scaleFactor = (float)maxImageSize / Math.max(resizedHeight, resizedWidth);
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleFactor, scaleFactor);
                    if (exifRotation != 0) {
                        // Rotation is applied after scaling, so the longer side keeps the limit. A
                        // 90-degree turn gives 900x1200.
                        matrix.postRotate(exifRotation);
                    }
                    resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedWidth, resizedHeight, matrix, true);

                    fos = new FileOutputStream(scaledFile);
                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    fos.flush();
                }
                finally {
                    if (is != null) { try { is.close(); } catch (Exception e) {} }
                    // Only the bitmap this variable holds last is recycled, here the scaled and
                    // rotated one.
                    if (resizedBitmap != null) { try { resizedBitmap.recycle(); } catch (Exception e) {} }
                    if (fos != null) { try { fos.close(); } catch (Exception e) {} }
                }
            }
            // 크기가 작으면 축소 없이 저장한다.
            else {
                // exif 정보로 회전이 필요하면 회전하고 저장한다.
                Bitmap bm = null;
                FileOutputStream fos = null;
                is = context.getContentResolver().openInputStream(uri);
                try {
                    // The small image is decoded at full size with no options.
                    bm = BitmapFactory.decodeStream(is);
                    is.close();
                    if (exifRotation != 0) {
                        Matrix m = new Matrix();
                        m.postRotate(exifRotation);
                        bm = Bitmap.createBitmap(bm,0,0, bm.getWidth(), bm.getHeight(), m, true);
                    }

                    fos = new FileOutputStream(scaledFile);
                    bm.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                }
                finally {
                    if (is != null) {
                        try { is.close(); } catch (Exception exception) {}
                    }
                    if (fos != null) {
                        try { fos.close(); } catch (Exception exception) {}
                    }
                    if (bm != null) {
                        try { bm.recycle(); } catch (Exception exception) {}
                    }
                }
            }
        }
        finally {
            // Closes a stream left open when an exception is thrown before an inner block takes
            // over.
            if (is != null) { try { is.close(); } catch (Exception e) {} }
        }

        return scaledFile;
    }

    /**
     * Tries to delete both files and returns true only if both deletions succeeded.
     */
    public boolean deleteFiles() {
        boolean resizedDeleted = resizedFile.delete();
        boolean thumbnailDeleted = thumbnailFile.delete();
        return resizedDeleted && thumbnailDeleted;
    }

    public Uri getUri() {
        return uri;
    }

    public File getResizedFile() {
        return resizedFile;
    }

    public File getThumbnailFile() {
        return thumbnailFile;
    }
}
