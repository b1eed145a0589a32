/*
 * Static storage helpers: checking the write-external-storage permission, reporting free bytes on
 * external and internal storage, and testing whether a path exists, is a directory or can be
 * deleted.
 */
package galnofen.android.impl.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class FileSystemHelper {
    public static boolean checkWriteExternalPermission(final Context context) {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int res = context.checkCallingOrSelfPermission(permission);

        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * File.delete returns false when nothing was removed, e.g. the path is missing or is a
     * non-empty directory.
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);

        return file.delete();
    }

    public static long getExternalFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Multiplying as doubles keeps the int product from overflowing; e.g. 1000000 blocks of
        // 4096 bytes give 4096000000, which is beyond int range, before it is truncated to long.
        double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();

        return (long) sdAvailSize;
    }

    public static long getInternalFreeSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();

        return (long) sdAvailSize;
    }

    public static boolean isDir(String path) {
        return (new File(path)).isDirectory();
    }

    public static boolean isExternalStorageAvailable(final Context context) {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED sets both flags; read-only media is available but not writable, and
        // any other state leaves both false, so only a mounted, writable volume with the
        // permission granted gives true.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }

        return mExternalStorageAvailable && mExternalStorageWriteable && checkWriteExternalPermission(context);
    }

    /**
     * Returns true for directories as well as for files.
     */
    public static boolean isFileExsits(final String filePath) {
        File file = new File(filePath);

        return file.exists();
    }
}
