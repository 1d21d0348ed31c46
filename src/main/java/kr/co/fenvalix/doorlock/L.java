/*
 * Static logger that sends each message to Android logcat and, separately, appends it to a text
 * file. Two EnumSets of V values gate the two outputs independently, and both start empty, so
 * nothing is logged until setLog or setFileLog is called. File output also needs setLogFilePath.
 * When that was given isDate, messages at level B go to a file named with the current day and
 * other levels go to one undated file. All state is static and shared by every caller.
 */
package kr.co.fenvalix.doorlock;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

public class L {

    /**
     * Both sets start empty, so logcat and file output stay off until a setter replaces them.
     */
    private static EnumSet<V> LogLevel = EnumSet.noneOf(V.class);
    private static EnumSet<V> FileLevel = EnumSet.noneOf(V.class);

    private static String sLogFilePath; // 로그 파일 경로
    private static String sLogFileName; // 로그 파일 이름
    private static final String TAG = "FENVALIX ";

    public enum V {S, B, U, T}

    public static void setLog(boolean enable) {

        if (enable) {
            LogLevel = EnumSet.allOf(V.class);
            FileLevel = EnumSet.allOf(V.class);
        } else {
            LogLevel = EnumSet.noneOf(V.class);
            FileLevel = EnumSet.noneOf(V.class);
        }
    }

    /**
     * Stores the caller's set itself, so later changes the caller makes to that set change which
     * levels reach logcat. File output is not affected.
     */
    public static void setLog(EnumSet<V> level) {
        LogLevel = level;
    }

    public static void setFileLog(EnumSet<V> level) {
        FileLevel = level;
    }

    /**
     * With isDate, the directory and the file name are kept apart so that getLogFilePath can
     * insert the day between them. For example, storage /x with name log gives "/x/" plus a
     * "yyyy-MM-dd " prefix plus "log.txt". Without isDate the whole path is fixed. A null storage
     * turns file logging off.
     */
    public static void setLogFilePath(File storage, String fileName, boolean isDate) {
        if (storage == null) {
            sLogFilePath = null;
            sLogFileName = null;
            return;
        }

        if (isDate) {
            sLogFilePath = storage.getAbsolutePath() + "/";
            sLogFileName = fileName + ".txt";
        } else {
            sLogFilePath = storage.getAbsolutePath() + "/" + fileName + ".txt";
            sLogFileName = null;
        }
    }

    /**
     * Falls back to the stored path when there is no separate name or no date. In the undated
     * setup the fixed path is returned, and in the dated setup the directory plus the bare name is
     * returned. f checks for a null path before it calls this.
     */
    public static String getLogFilePath(Date date) {
        if (sLogFileName == null || date == null) {
            return sLogFilePath + (sLogFileName == null ? "" : sLogFileName);
        }

        String pattern = "yyyy-MM-dd ";

        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe.
        @SuppressLint("SimpleDateFormat") DateFormat format = new SimpleDateFormat(pattern, Locale.US);
        String name = format.format(date);
        return sLogFilePath + name + sLogFileName;
    }

    /**
     * Each level method gates logcat by LogLevel and then always calls f, which applies FileLevel
     * on its own. A message can therefore reach the file while logcat is off, or the other way
     * round. The logcat tag is "FENVALIX " followed by the level name.
     */
    public static void v(V level, String msg) {
        if (LogLevel.contains(level)) {
            Log.v(TAG + level.name(), msg);
        }
        f(level, msg);
    }

    public static void d(V level, String msg) {
        if (LogLevel.contains(level)) {
            Log.d(TAG + level.name(), msg);
        }
        f(level, msg);
    }

    public static void i(V level, String msg) {
        if (LogLevel.contains(level)) {
            Log.i(TAG + level.name(), msg);
        }
        f(level, msg);
    }

    public static void w(V level, String msg) {
        if (LogLevel.contains(level)) {
            Log.w(TAG + level.name(), msg);
        }
        f(level, msg);
    }

    public static void e(V level, String msg) {
        if (LogLevel.contains(level)) {
            Log.e(TAG + level.name(), msg);
        }
        f(level, msg);
    }

    /**
     * The stack trace is appended directly after msg with no separator.
     */
    public static void e(V level, String msg, Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        e.printStackTrace(pw);
        e(level, msg + sw.toString());
    }

    public static void e(V level, String msg, Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        e.printStackTrace(pw);
        e(level, msg + sw.toString());
    }

    /**
     * Opens the file in append mode and closes it on every call, so no stream stays open between
     * messages. IOExceptions are only printed, and logging never throws to the caller.
     */
    private static void f(V level, String msg) {

        if (!FileLevel.contains(level)) {
            return;
        }

        if (sLogFilePath == null) {
            return;
        }

        FileOutputStream fos = null;

        try {
            Date now = new Date(System.currentTimeMillis());
            String pattern = "yyyy-MM-dd HH:mm:ss.SSS Z";
            @SuppressLint("SimpleDateFormat") DateFormat format;
            format = new SimpleDateFormat(pattern, Locale.US);
            String date = format.format(now);

            String log = String.format(Locale.US, "%s [%s] - %s\r\n", date, level.name(), msg);

            // Only level B asks for the dated path. In the undated setup both calls return the
            // same fixed file.
            fos = new FileOutputStream(level == V.B ? getLogFilePath(now) : getLogFilePath(null), true);
            fos.write(log.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
