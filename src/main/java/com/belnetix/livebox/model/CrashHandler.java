package com.belnetix.livebox.model;

import android.content.Context;

import com.belnetix.livebox.utils.FileUtils;
import com.belnetix.livebox.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack trace of an uncaught exception to <log path>/crash-<time>.log, then hands the
 * exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init (a new Application in tests) must not make this its own previous handler.
        if (current != this) {
            defaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveCrashLog(ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashLog(Throwable ex) {
        String logPath = FileUtils.getLogPath(context);
        if (logPath == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File file = new File(logPath, "crash-" + time + ".log");
        try {
            PrintWriter writer = new PrintWriter(file, "UTF-8");
            ex.printStackTrace(writer);
            writer.close();
        } catch (IOException e) {
            LogUtils.e(TAG, "saveCrashLog fail: " + e.getMessage());
        }
    }
}
