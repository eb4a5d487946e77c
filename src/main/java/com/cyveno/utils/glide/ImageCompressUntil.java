/*
 * Prepares a bitmap for saving. compressImage re-encodes it as JPEG, lowering quality until the
 * bytes fit under a size cap, and writes them to a file. getBitmapDegree reads an image file's
 * EXIF orientation as an angle of 0, 90, 180 or 270, which is the form rotateBitmapByDegree takes
 * to turn a bitmap upright. The methods share no state.
 */
package com.cyveno.utils.glide;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩、旋转
 */
public class ImageCompressUntil {

    /**
     * 300 * 1024 = 307200 bytes. The cap applies to the encoded JPEG, not to the bitmap's pixel
     * memory.
     */
    private static final int MAX_SIZE = 300 * 1024;

    /**
     * 压成 JPEG（不超过约 300KB）写到 outPath
     */
    public static File compressImage(Bitmap bitmap, String outPath) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Quality runs 90, 80, … 10, so there are at most eight re-encodes after the first. At
        // quality 10 the loop stops even if the output is still over MAX_SIZE. Example: 900 KB at
        // 90, 400 KB at 80, 280 KB at 70 writes the quality-70 bytes.
        while (baos.size() > MAX_SIZE && quality > 10) {
            // compress appends to the stream, so without the reset each attempt would be added
            // after the last and the size test would never pass.
            baos.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        File file = new File(outPath);
        // A missing parent directory makes this constructor throw before the try, so there is no
        // stream to close.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(baos.toByteArray());
        } finally {
            // Closes the file even when the write throws; the IOException still reaches the
            // caller.
            fos.close();
        }
        return file;
    }

    /**
     * 照片的旋转角度（EXIF）
     */
    public static int getBitmapDegree(String path) {
        try {
            // A file without the tag falls back to ORIENTATION_NORMAL and so ends at 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to an angle. Mirrored, transposed and unknown
            // orientations fall through to 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            // An unreadable file is only logged; the caller gets 0, as if the photo were upright.
            e.printStackTrace();
        }
        return 0;
    }

    public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
        // For 0 the same instance comes back, not a copy, so the caller must not recycle the input
        // while it uses the result.
        if (degree == 0) {
            return bm;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // For 90 or 270 the result's width and height swap, e.g. 4000×3000 becomes 3000×4000.
        // Filtering smooths the resampled pixels, and the input bitmap is left as it was.
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }
}
