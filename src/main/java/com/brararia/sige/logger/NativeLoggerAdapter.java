/*
 * Implements the SLF4J Logger interface by routing every level through one log method. That method
 * filters by a level shared across the process and hands surviving messages to a native writeLog
 * function. initialize must run first: it stores the Android tag, sets the level from the tag's
 * Log.isLoggable settings, and raises it to a caller-supplied floor. Until then the level is 0,
 * and messages go straight to android.util.Log under the logger's own name. Formatted variants
 * expand SLF4J placeholders before filtering.
 */
package com.brararia.sige.logger;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

class NativeLoggerAdapter extends MarkerIgnoringBase {

    private enum LogType {
        TRACE, DEBUG, INFO, WARN, ERROR
    }

    /**
     * Shared by all instances; the L_* codes run from 1 (assert) to 5 (debug), and a message
     * passes when this value is at least its level's code.
     */
    private static int s_loggingLevel;
    private static String s_tag;

    /**
     * L_NONE and L_SILENT are both 0, the value before initialize runs, which log treats as a
     * signal to call android.util.Log directly.
     */
    private static final int L_NONE = 0;
    private static final int L_SILENT = 0;
    private static final int L_ASSERT = 1;
    private static final int L_ERROR = L_ASSERT + 1;
    private static final int L_WARNING = L_ERROR + 1;
    private static final int L_INFO = L_WARNING + 1;
    private static final int L_DEBUG = L_INFO + 1;

    NativeLoggerAdapter(String aName) {
        name = aName;
    }

    /**
     * MessageFormatter replaces each {} with the next argument. If the last argument is a
     * Throwable with no placeholder left for it, it is returned separately, so log can append its
     * stack trace.
     */
    private void formatAndLog(LogType aType, String aMessage, Object... aArgumentArray) {
        FormattingTuple ft = MessageFormatter.arrayFormat(aMessage, aArgumentArray);
        log(aType, ft.getMessage(), ft.getThrowable());
    }

    private static String getStackTrace(Throwable aThrowable) {
        // The PrintWriter over a StringWriter captures printStackTrace output as text, and the
        // flush pushes any buffered characters before toString.
        final Writer writer = new StringWriter(256);
        final PrintWriter printWriter = new PrintWriter(writer, false);
        aThrowable.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    /**
     * aTag must be non-null. Example: if isLoggable enables only WARN for the tag, updateLogLevel
     * gives 3, and an aDefaultLoggingLevel of 5 raises it to 5, which is returned; a default below
     * the computed level leaves it unchanged.
     */
    public static int initialize(String aTag, int aDefaultLoggingLevel) {
        s_tag = aTag;
        // A tag longer than 23 characters is cut to its first 22, which keeps it within the tag
        // length Log.isLoggable accepts.
        if (s_tag.length() > 23) {
            s_tag = s_tag.substring(0, 22);
        }

        //Use a default logging level
        s_loggingLevel = L_ERROR;

        //Update profile log level
        updateLogLevel();

        //Use native logging as default
        if (s_loggingLevel < aDefaultLoggingLevel) {
            s_loggingLevel = aDefaultLoggingLevel;
        }

        return s_loggingLevel;
    }

    private void log(LogType aLogType, String aMessage, Throwable aThrowable) {
        // A null or empty message with a throwable becomes the stack trace alone, and with neither
        // nothing is logged. A non-empty message gets the trace appended after a newline.
        if (aMessage == null || aMessage.equals("")) {
            if (aThrowable != null) {
                aMessage = getStackTrace(aThrowable);
            } else {
                return;
            }
        } else if (aThrowable != null) {
            aMessage += "\n" + getStackTrace(aThrowable);
        }

        // TRACE falls through to DEBUG. Example at level 3: WARN and ERROR reach writeLog with
        // codes 3 and 2, while DEBUG, TRACE and INFO are dropped. At level 1 every type is
        // dropped, and at level 0 every type goes to android.util.Log instead.
        switch (aLogType) {
        case TRACE:
        case DEBUG:
            if (s_loggingLevel >= L_DEBUG) {
                writeLog(L_DEBUG, aMessage);
            } else if (s_loggingLevel == L_NONE) {
                Log.d(name, aMessage);
            }
            break;
        case WARN:
            if (s_loggingLevel >= L_WARNING) {
                writeLog(L_WARNING, aMessage);
            } else if (s_loggingLevel == L_NONE) {
                Log.w(name, aMessage);
            }
            break;
        case ERROR:
            if (s_loggingLevel >= L_ERROR) {
                writeLog(L_ERROR, aMessage);
            } else if (s_loggingLevel == L_NONE) {
                Log.e(name, aMessage);
            }
            break;
        case INFO:
        default:
            if (s_loggingLevel >= L_INFO) {
                writeLog(L_INFO, aMessage);
            } else if (s_loggingLevel == L_NONE) {
                Log.i(name, aMessage);
            }
            break;
        }
    }

    public static void updateLogLevel() {
        // The most verbose enabled Android level wins: VERBOSE or DEBUG maps to 5, INFO to 4, WARN
        // to 3, ERROR to 2 and ASSERT to 1; with none enabled the level falls back to 2.
        if (Log.isLoggable(s_tag, Log.VERBOSE) || Log.isLoggable(s_tag, Log.DEBUG)) {
            s_loggingLevel = L_DEBUG;
        } else if (Log.isLoggable(s_tag, Log.INFO)) {
            s_loggingLevel = L_INFO;
        } else if (Log.isLoggable(s_tag, Log.WARN)) {
            s_loggingLevel = L_WARNING;
        } else if (Log.isLoggable(s_tag, Log.ERROR)) {
            s_loggingLevel = L_ERROR;
        } else if (Log.isLoggable(s_tag, Log.ASSERT)) {
            s_loggingLevel = L_ASSERT;
        } else {
            s_loggingLevel = L_ERROR;
        }
    }

    /**
     * Implemented in native code; it receives the L_* code as its level.
     */
    private static native void writeLog(int aType, String aMessage);

    /**
     * Each of these checks returns true because filtering happens in log, so callers never skip a
     * call.
     */
    public boolean isDebugEnabled() {
        return true;
    }

    public boolean isErrorEnabled() {
        return true;
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public boolean isTraceEnabled() {
        return true;
    }

    public boolean isWarnEnabled() {
        return true;
    }

    /**
     * Each level's overloads differ only in form: plain and Throwable variants go straight to log,
     * and placeholder variants go through formatAndLog.
     */
    @Override
    public void debug(String aMessage) {
        log(LogType.DEBUG, aMessage, null);
    }

    @Override
    public void debug(String format, Object arg) {
        formatAndLog(LogType.DEBUG, format, arg);

    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        formatAndLog(LogType.DEBUG, format, arg1, arg2);

    }

    @Override
    public void debug(String aMessage, Throwable aThrowable) {
        log(LogType.DEBUG, aMessage, aThrowable);
    }

    @Override
    public void debug(String format, Object... arguments) {
        formatAndLog(LogType.DEBUG, format, arguments);
    }

    @Override
    public void error(String aMessage) {
        log(LogType.ERROR, aMessage, null);
    }

    @Override
    public void error(String format, Object arg) {
        formatAndLog(LogType.ERROR, format, arg);

    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        formatAndLog(LogType.ERROR, format, arg1, arg2);

    }

    @Override
    public void error(String aMessage, Throwable aThrowable) {
        log(LogType.ERROR, aMessage, aThrowable);
    }

    @Override
    public void error(String format, Object... arguments) {
        formatAndLog(LogType.ERROR, format, arguments);
    }

    @Override
    public void info(String aMessage) {
        log(LogType.INFO, aMessage, null);
    }

    @Override
    public void info(String format, Object arg) {
        formatAndLog(LogType.INFO, format, arg);
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        formatAndLog(LogType.INFO, format, arg1, arg2);
    }

    @Override
    public void info(String aMessage, Throwable aThrowable) {
        log(LogType.INFO, aMessage, aThrowable);
    }

    @Override
    public void info(String format, Object... arguments) {
        formatAndLog(LogType.INFO, format, arguments);
    }

    @Override
    public void trace(String aMessage) {
        log(LogType.TRACE, aMessage, null);
    }

    @Override
    public void trace(String format, Object arg) {
        formatAndLog(LogType.TRACE, format, arg);

    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        formatAndLog(LogType.TRACE, format, arg1, arg2);

    }

    @Override
    public void trace(String aMessage, Throwable aThrowable) {
        log(LogType.TRACE, aMessage, aThrowable);
    }

    @Override
    public void trace(String format, Object... arguments) {
        formatAndLog(LogType.TRACE, format, arguments);
    }

    @Override
    public void warn(String aMessage) {
        log(LogType.WARN, aMessage, null);
    }

    @Override
    public void warn(String format, Object arg) {
        formatAndLog(LogType.WARN, format, arg);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        formatAndLog(LogType.WARN, format, arg1, arg2);
    }

    @Override
    public void warn(String aMessage, Throwable aThrowable) {
        log(LogType.WARN, aMessage, aThrowable);
    }

    /**
     * As with the other formatted overloads, a trailing Throwable among the arguments is logged as
     * a stack trace.
     */
    @Override
    public void warn(String format, Object... arguments) {
        formatAndLog(LogType.WARN, format, arguments);
    }
}
