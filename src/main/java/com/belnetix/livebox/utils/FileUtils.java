/*
 * Finds and creates the app's storage on external storage: a root folder, tmp and log subfolders,
 * and a config.ini file in the root. Each getter returns null when storage is not mounted or the
 * folder or file cannot be created, so callers must check for null. The subfolder and config
 * getters go through getAppPath, which creates the root first, and clearTempPath empties tmp.
 */
package com.belnetix.livebox.utils;

import android.content.Context;
import android.os.Environment;

import com.belnetix.livebox.R;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    private static final String TAG = "FileUtils";

    private static final String FILE_CONFIG = "config.ini";

    /**
     * Both start with '/', so they are appended straight to the root path, e.g. root + "/tmp".
     */
    private static final String PATH_TEMP = "/tmp";
    private static final String PATH_LOG = "/log";

    /**
     * Checks the mount state, then returns the fixed folder under the external storage root,
     * creating it with mkdirs when missing. If a plain file already has that path, isDirectory is
     * false and mkdirs fails, so null comes back.
     */
    public static String getAppPath(Context context) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            LogUtils.d(TAG, context.getString(R.string.disk_is_not_mounted));
            return null;
        }

        String appPath = Environment.getExternalStorageDirectory().getPath() + "/etah/livebox";
        File file = new File(appPath);
        if (file.isDirectory()) {
            return appPath;
        } else {
            file = new File(appPath);
            if (file.mkdirs()) {
                return appPath;
            } else {
                return null;
            }
        }
    }

    public static String getTempPath(Context context) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        String appPath = getAppPath(context);
        if (appPath == null) {
            return null;
        }

        String tempPath = appPath + PATH_TEMP;
        File file = new File(tempPath);

        if (file.isDirectory()) {
            return tempPath;
        } else {
            file = new File(tempPath);
            if (file.mkdirs()) {
                return tempPath;
            } else {
                return null;
            }
        }
    }

    public static String getLogPath(Context context) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        String appPath = getAppPath(context);
        if (appPath == null) {
            return null;
        }

        String logPath = appPath + PATH_LOG;
        File file = new File(logPath);

        if (file.isDirectory()) {
            return logPath;
        } else {
            file = new File(logPath);
            if (file.mkdirs()) {
                return logPath;
            } else {
                return null;
            }
        }
    }

    /**
     * Creates config.ini empty when absent and returns its path; an existing file is returned as
     * is. If a folder has that name, createNewFile returns false and null is returned, as it is on
     * IOException.
     */
    public static String getConfigFilePath(Context context) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        String appPath = getAppPath(context);
        if (appPath == null) {
            return null;
        }

        String configPath = appPath + "/" + FILE_CONFIG;
        File file = new File(configPath);

        if (file.isFile()) {
            return configPath;
        } else {
            file = new File(configPath);
            try {
                if (file.createNewFile()) {
                    return configPath;
                } else {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Deletes only the direct children of tmp and ignores each result; a subfolder that still
     * holds files stays, because File.delete removes only empty folders.
     */
    public static void clearTempPath(Context context) {
        String tempPath = getTempPath(context);
        if (tempPath == null) {
            return;
        }
        File tempFile = new File(tempPath);
        if (tempFile.isDirectory()) {
            File[] files = tempFile.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
    }
}
