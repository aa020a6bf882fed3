/*
 * Reports free space and resolves app directories, preferring shared (external) app storage when
 * it is mounted and falling back to internal app storage. isSdCardWriteAble decides the branch for
 * each lookup. getDiskFileDir and getDiskBackupFileDir memoize their root paths in static fields,
 * and the subDir overloads build on those roots, optionally creating the directory. fakeStorage
 * overrides the measured free space when it is positive.
 */
package com.minovex.unitytools;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Util methods for managing phone storage.
 */
public class StorageUtils {

    private static final String TAG = "StorageUtils";
    /**
     * Any value of zero or below means no override; a positive value is returned as-is by
     * getAvailableStorage(Context).
     */
    public static long fakeStorage = -1;
    private static String cachedResult;
    private static String backupResult;

    /**
     * Get available space in bytes from context filesDir.
     *
     * @param context Activity context.
     * @return available space.
     */
    public static long getAvailableStorage(Context context) {
        if (fakeStorage > 0) {
            return fakeStorage;
        }
        if (isSdCardWriteAble()) {
            try {
                // If the directory lookup or StatFs throws a RuntimeException, it is printed and
                // the method falls through to return 0.
                return getAvailableStorage(context.getExternalFilesDir(""));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            try {
                return getAvailableStorage(context.getFilesDir());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static long getAvailableStorage(File dir) {
        long size = 0;
        // A null or missing directory yields 0 rather than an exception.
        if (dir != null && dir.exists()) {
            String root = dir.getAbsolutePath();
            StatFs stat = new StatFs(root);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                size = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            } else {
                // Casting to long before multiplying avoids int overflow; for example 1,000,000
                // free blocks of 4096 bytes is 4,096,000,000 bytes, beyond the int range.
                size = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            }
        }
        return size;
    }

    /**
     * Check if available storage is enough.
     *
     * @param context Activity context.
     * @return true is enough, false otherwise.
     */
    public static boolean checkAvailableStorage(Context context) {
        // This is 10 MiB, that is 10,485,760 bytes; exactly that amount counts as enough.
        long availableRequired = 10 * 1024 * 1024;
        return getAvailableStorage(context) >= availableRequired;
    }

    /**
     * Return whether sd card can read/write.
     *
     * @return whether sd card can read/write.
     */
    public static boolean isSdCardWriteAble() {
        boolean isSdCardValid = false;
        try {
            // A failing state query is treated the same as unmounted storage.
            isSdCardValid = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        } catch (Exception ignore) {
        }
        return isSdCardValid;

    }

    public static File getDiskFileDir(Context context, String subDir) {
        return getDiskFileDir(context, subDir, true);
    }

    public static File getDiskFileDir(Context context, String subDir, boolean autoMkdir) {
        String rootPath = getDiskFileDir(context);
        // If the root path is null, java.io.File treats the path as just subDir, relative to the
        // working directory.
        File dir = new File(rootPath, subDir);
        if (autoMkdir && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getDiskFileDirPath(Context context, String subDir) {
        File dir = getDiskFileDir(context, subDir, true);
        return dir.getAbsolutePath();
    }

    public static File getDiskBackupFileDir(Context context, String subDir) {
        return getDiskBackupFileDir(context, subDir, true);
    }

    public static File getDiskBackupFileDir(Context context, String subDir, boolean autoMkdir) {
        String rootPath = getDiskBackupFileDir(context);
        // Without shared storage the backup goes under the app's own file dir.
        File dir = new File(rootPath != null ? rootPath : getDiskFileDir(context), subDir);
        if (autoMkdir && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getDiskBackupFileDir(Context context) {
        // Only a non-null path is reused, so when shared storage was unavailable the OBB lookup is
        // retried on the next call.
        if (backupResult != null) {
            return backupResult;
        }
        String cachePath = null;
        if (isSdCardWriteAble()) {
            try {
                cachePath = context.getObbDir().getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        backupResult = cachePath;
        return cachePath;
    }

    /**
     * Apps use this space to store larger amounts of non-cache application data.
     *
     * @param context context
     * @return filePath
     */
    public static String getDiskFileDir(Context context) {
        // The first non-null root is kept for the life of the process, even if the storage state
        // later changes.
        if (cachedResult != null) {
            return cachedResult;
        }
        String cachePath = null;
        if (isSdCardWriteAble()) {
            try {
                // getExternalFilesDir can return null, in which case getPath throws, the exception
                // is caught and the internal files dir is used instead.
                cachePath = context.getExternalFilesDir("").getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cachePath == null && context != null && context.getFilesDir() != null) {
            cachePath = context.getFilesDir().getPath();
        }
        cachedResult = cachePath;
        return cachePath;
    }

    public static File getDiskCacheDir(Context context, String subDir) {
        String cachePath = null;
        if (isSdCardWriteAble()) {
            try {
                cachePath = context.getExternalCacheDir().getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Unlike the other lookups, this result is not cached and the subdirectory is never
        // created.
        if (cachePath == null) {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath, subDir);
    }
}
