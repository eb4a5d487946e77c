/*
 * Reports and clears Glide's image cache. getCacheSize sums file sizes under the photo cache
 * directory recursively and formats the total in KB, MB or GB. clearImageAllCache must be called
 * on the main thread, as Glide requires for clearMemory.
 */
package com.cyveno.utils.glide;

import android.content.Context;

import com.bumptech.glide.Glide;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Glide 图片缓存大小、清除
 */
public class GlideCacheUtil {

    public static String getCacheSize(Context context) {
        return getFormatSize(getFolderSize(Glide.getPhotoCacheDir(context)));
    }

    /**
     * 磁盘缓存在子线程清除，内存缓存在主线程清除
     */
    public static void clearImageAllCache(Context context) {
        // The worker thread holds only the application context, not the Activity passed in.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(appContext).clearDiskCache();
            }
        }).start();
        Glide.get(appContext).clearMemory();
    }

    private static long getFolderSize(File file) {
        long size = 0;
        // A missing directory or a failed listing counts as 0.
        File[] files = file == null ? null : file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getFolderSize(f) : f.length();
            }
        }
        return size;
    }

    private static String getFormatSize(long size) {
        double kb = size / 1024.0;
        // For example, 1536 bytes gives 1.5 KB, which prints as "1.5KB". Only totals of 1024 KB or
        // more move up to MB.
        if (kb < 1024) {
            return format(kb) + "KB";
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return format(mb) + "MB";
        }
        return format(mb / 1024) + "GB";
    }

    private static String format(double value) {
        // Rounds half-up to two places, then drops trailing zeros. For example, 2.499 becomes
        // "2.5" and 3.0 becomes "3".
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
