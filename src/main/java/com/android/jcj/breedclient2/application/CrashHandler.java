/*
 * Replaces the process's default uncaught-exception handler with a single shared instance and
 * keeps the previous handler to pass each crash on to. init must run before a crash, since
 * getCrashDir and saveCrashInfo read mContext. On a crash, saveCrashInfo builds a text report
 * (time, thread, app version, device model, SDK level and the full stack trace) and writes it as
 * one UTF-8 file per crash under files/crash. Only then is the crash passed to the earlier
 * handler, or printed to stderr if there was none.
 */
package com.android.jcj.breedclient2.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Catches uncaught exceptions: writes each crash to a log file under files/crash of the app,
 * then hands the crash on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    public static final String CRASH_DIR = "crash";

    private static CrashHandler mInstance;

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still share one instance.
     */
    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    public void init(Context context) {
        // The application context is kept so the handler, which lives as long as the process, does
        // not hold on to an Activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init must not chain this handler to itself.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Catches Throwable so that a failure while writing the log never stops the crash from
        // being passed on below.
        try {
            File file = saveCrashInfo(thread, ex);
            Log.e(TAG, "crash written to " + file, ex);
        } catch (Throwable e) {
            Log.e(TAG, "crash log not written", e);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            // What the thread group does when no handler is set.
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            ex.printStackTrace();
        }
    }

    /** The folder the crash logs go to. */
    public File getCrashDir() {
        return new File(mContext.getFilesDir(), CRASH_DIR);
    }

    private File saveCrashInfo(Thread thread, Throwable ex) throws IOException {
        // One Date feeds both the time line and the file name, so the two always match.
        Date now = new Date();
        StringBuilder sb = new StringBuilder();
        // Locale.US keeps the digits and format the same whatever the device's language.
        sb.append("time=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)).append('\n');
        sb.append("thread=").append(thread == null ? "" : thread.getName()).append('\n');
        try {
            // A failed version lookup writes "?" instead of aborting the report.
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            sb.append("versionName=").append(pi.versionName).append('\n');
        } catch (PackageManager.NameNotFoundException e) {
            sb.append("versionName=?\n");
        }
        sb.append("model=").append(Build.MODEL).append('\n');
        sb.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
        // printStackTrace into a string also takes in the chained causes.
        Writer stack = new StringWriter();
        PrintWriter pw = new PrintWriter(stack);
        ex.printStackTrace(pw);
        pw.close();
        sb.append(stack.toString());

        File dir = getCrashDir();
        // The folder is made on the first crash. If that fails, the IOException is caught and
        // logged in uncaughtException.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // Milliseconds in the name give two crashes in the same second separate files.
        File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now) + ".log");
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        // finally closes the stream even when the write throws, and the error still reaches the
        // caller.
        try {
            out.write(sb.toString());
        } finally {
            out.close();
        }
        return file;
    }
}
