/*
 * Static logging facade that formats each call as "[[classTAG::flowTag]]  msg" under one fixed tag
 * and forwards it to a replaceable Logger, then mirrors info, warning and error entries into the
 * Loggos reporter held by Infra. Output to the Logger at verbose, debug, info and warning level is
 * gated by the DEBUG flag, while error output always goes through. Info and warning entries are
 * queued through addToLoggos, and errors go through sendToLoggosNow for an immediate send attempt.
 * Both do nothing when Loggos is disabled or Infra has no Loggos instance. Throwables reach the
 * remote message as a printed stack trace after " ** ".
 */
package com.evdedex.infra.log;

import android.support.annotation.NonNull;

import com.evdedex.infra.Infra;
import com.evdedex.infra.log.logreporter.loggos.Loggos;
import com.evdedex.infra.log.logreporter.loggos.LoggosMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class LPMobileLog {
    /**
     * Every line given to the Logger uses this tag, and the caller's class tag is placed inside
     * the message text instead.
     */
    private static final String TAG = "EvdeDex";
    // set DEBUG flag
    private static boolean DEBUG = true;

    // Loggos
    private static boolean isLoggosEnabled = true;

    // Tag
    private static final String LOGGOS_CONTEXT = "AndroidSdk";

    // Log level
    private static final String INFO = "INFO";
    private static final String WARN = "WARN";
    private static final String ERROR = "ERROR";

    /**
     * Defaults to AndroidLogger, and is shared static state, so whatever setLogger installs is
     * used by all later calls.
     */
    private static Logger logger = new AndroidLogger();

    /**
     * Define a custom Logger implementation
     *
     * @param logger The custom logger
     */
    public static void setLogger(Logger logger){
        // There is no null check, so after passing null the next call that reaches the Logger
        // throws a NullPointerException.
        LPMobileLog.logger = logger;
    }

    /**
     * Enables or disables writing logs to loggos.
     *
     * @param isLoggosEnabled true if logs should be written to loggos, false if not
     */
    public static void setLoggosEnabled(boolean isLoggosEnabled) {
        LPMobileLog.isLoggosEnabled = isLoggosEnabled;
    }

    /**
     * Indicates whether to print the given logs
     *
     * @param debugMode true to print verbose, debug, info and warning logs
     */
    public static void setDebugMode(boolean debugMode) {
        DEBUG = debugMode;
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void v(@NonNull String classTAG, @NonNull String flowTag, @NonNull String msg) {
        // Verbose output is gated by DEBUG alone and never goes to Loggos. For example, v("Conn",
        // "LOGIN_FLOW", "open") logs "[[Conn::LOGIN_FLOW]]  open" under the fixed tag.
        if (DEBUG == true)
            logger.v(TAG, "[[" + classTAG + "::" + flowTag + "]]  " + msg);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void v(@NonNull String classTAG, @NonNull String flowTag, @NonNull String msg, @NonNull Throwable t) {
        if (DEBUG == true)
            logger.v(TAG, "[[" + classTAG + "::" + flowTag + "]]  " + msg, t);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void d(@NonNull String classTAG, @NonNull String flowTag, @NonNull String msg) {
        if (DEBUG == true)
            logger.d(TAG, "[[" + classTAG + "::" + flowTag + "]]  " + msg);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void d(@NonNull String classTAG, @NonNull String flowTag, @NonNull String msg, @NonNull Throwable t) {
        if (DEBUG == true)
            logger.d(TAG, "[[" + classTAG + "::" + flowTag + "]]  " + msg, t);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void i(@NonNull String classTAG, @NonNull String flowTag, @NonNull String msg) {
        if (DEBUG == true)
            logger.i(TAG, "[[" + classTAG + "::" + flowTag + "]]  " + msg);
        // This runs whatever DEBUG is, so with debug mode off, info entries still reach the Loggos
        // queue; the remote tag joins class and flow tags with "::" but has no brackets.
        addToLoggos(classTAG + "::" + flowTag, msg, INFO);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void i(@NonNull String classTAG, @NonNull String flowTag, @NonNull String msg, @NonNull Throwable t) {
        if (DEBUG == true)
            logger.i(TAG, "[[" + classTAG + "::" + flowTag + "]]  " + msg, t);
        // The remote message becomes msg, then " ** ", then the full printed stack trace of t,
        // while locally t is handed to the Logger as a separate argument.
        addToLoggos(classTAG + "::" + flowTag, msg + " ** " + getStackTrace(t), INFO);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void w(@NonNull String classTAG, @NonNull String flowTag, @NonNull String msg) {
        if (DEBUG == true)
            logger.w(TAG, "[[" + classTAG + "::" + flowTag + "]]  " + msg);
        addToLoggos(classTAG + "::" + flowTag, msg, WARN);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void w(@NonNull String classTAG, @NonNull String flowTag, @NonNull String msg, @NonNull Throwable t) {
        if (DEBUG == true)
            logger.w(TAG, "[[" + classTAG + "::" + flowTag + "]]  " + msg, t);
        addToLoggos(classTAG + "::" + flowTag, msg + " ** " + getStackTrace(t), WARN);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void e(@NonNull String classTAG, @NonNull String flowTag, @NonNull String msg) {
        // Errors skip the DEBUG check, so they reach the Logger even when debug mode is off.
        logger.e(TAG, "[[" + classTAG + "::" + flowTag + "]]  " + msg);
        // Unlike info and warning, errors ask for an immediate send, which inside Loggos still
        // depends on network, domain, target id and the one-hour window.
        sendToLoggosNow(classTAG + "::" + flowTag, msg, ERROR);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void e(@NonNull String classTAG, @NonNull String flowTag, @NonNull String msg, @NonNull Throwable t) {
        logger.e(TAG, "[[" + classTAG + "::" + flowTag + "]]  " + msg, t);
        sendToLoggosNow(classTAG + "::" + flowTag, msg + " ** " + getStackTrace(t), ERROR);
    }


    /**
     * Same logs except they do not use the flow tag.
     */

    @SuppressWarnings("PointlessBooleanExpression")
    public static void v(@NonNull String classTAG, @NonNull String msg) {
        // In the two-argument forms the local prefix is "[[classTAG]]", and Loggos receives
        // classTAG alone as its tag.
        if (DEBUG == true)
            logger.v(TAG, "[[" + classTAG + "]]  " + msg);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void v(@NonNull String classTAG, @NonNull String msg, @NonNull Throwable t) {
        if (DEBUG == true)
            logger.v(TAG, "[[" + classTAG + "]]  " + msg, t);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void d(@NonNull String classTAG, @NonNull String msg) {
        if (DEBUG == true)
            logger.d(TAG, "[[" + classTAG + "]]  " + msg);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void d(@NonNull String classTAG, @NonNull String msg, @NonNull Throwable t) {
        if (DEBUG == true)
            logger.d(TAG, "[[" + classTAG + "]]  " + msg, t);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void i(@NonNull String classTAG, @NonNull String msg) {
        if (DEBUG == true)
            logger.i(TAG, "[[" + classTAG + "]]  " + msg);
        addToLoggos(classTAG, msg, INFO);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void i(@NonNull String classTAG, @NonNull String msg, @NonNull Throwable t) {
        if (DEBUG == true)
            logger.i(TAG, "[[" + classTAG + "]]  " + msg, t);

        // With Loggos disabled, this check also avoids building the stack trace string.
        if (isLoggosEnabled)
            addToLoggos(classTAG, msg + " ** " + getStackTrace(t), INFO);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void w(@NonNull String classTAG, @NonNull String msg) {
        if (DEBUG == true)
            logger.w(TAG, "[[" + classTAG + "]]  " + msg);
        addToLoggos(classTAG, msg, WARN);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void w(@NonNull String classTAG, @NonNull String msg, @NonNull Throwable t) {
        if (DEBUG == true)
            logger.w(TAG, "[[" + classTAG + "]]  " + msg, t);

        if (isLoggosEnabled)
            addToLoggos(classTAG, msg + " ** " + getStackTrace(t), WARN);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void e(@NonNull String classTAG, @NonNull String msg) {
        logger.e(TAG, "[[" + classTAG + "]]  " + msg);
        sendToLoggosNow(classTAG, msg, ERROR);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void e(@NonNull String classTAG, @NonNull String msg, @NonNull Throwable t) {
        logger.e(TAG, "[[" + classTAG + "]]  " + msg, t);

        if (isLoggosEnabled)
            sendToLoggosNow(classTAG, msg + " ** " + getStackTrace(t), ERROR);
    }

    /**
     * Locally only the message is logged, while Loggos gets the full stack trace.
     */
    @SuppressWarnings("PointlessBooleanExpression")
    public static void w(@NonNull String classTAG, @NonNull Throwable t) {
        // Only t.getMessage() reaches the Logger and no throwable is passed, so the local line has
        // no stack trace; a throwable without a message prints "null".
        if (DEBUG == true)
            logger.w(TAG, "[[" + classTAG + "]]  WARNING " + t.getMessage());

        // Loggos receives only the stack trace text, which begins with the exception class and its
        // message.
        addToLoggos(classTAG, getStackTrace(t), WARN);
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public static void e(@NonNull String classTAG, @NonNull Throwable t) {
        // Here t is also passed to the Logger, so locally both the message and the trace appear.
        logger.e(TAG, "[[" + classTAG + "]]  ERROR " + t.getMessage(), t);

        sendToLoggosNow(classTAG, getStackTrace(t), ERROR);
    }

    private static String getStackTrace(Throwable aThrowable) {
        // A null throwable gives an empty string, so the " ** " separator is followed by nothing.
        if (aThrowable == null) {
            return "";
        }
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // printStackTrace writes the trace and any causes into the PrintWriter, the StringWriter
        // collects that text, and toString returns all of it.
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Builds a one-off INFO message flagged as feature statistics; Loggos sends such a message
     * alone, without the queue or the hour throttle, and only while the network is up.
     */
    public static void sendUsageStatistics(String classTag, String message) {
        if (isLoggosEnabled) {
            final LoggosMessage loggosMessage = new LoggosMessage(INFO, LOGGOS_CONTEXT, message, classTag);
            loggosMessage.setSdkVersion("4.3.0");
            loggosMessage.setIsFeatureStatistics(true);

            Loggos loggos = Infra.instance.getLoggos();
            if (loggos != null) {
                loggos.sendMessageImmediately(loggosMessage);
            }
        }
    }

    /**
     * Only queues the message; it is sent later, when a flush is triggered by an immediate send or
     * by shutdown.
     */
    private static void addToLoggos(String tag, String message, String level) {
        if (isLoggosEnabled) {
            final LoggosMessage loggosMessage = new LoggosMessage(level, LOGGOS_CONTEXT, message, tag);
            Loggos loggos = Infra.instance.getLoggos();
            if (loggos != null) {
                loggos.addMessage(loggosMessage);
            }
        }
    }

    private static void sendToLoggosNow(String tag, String message, String level) {
        if (isLoggosEnabled) {
            final LoggosMessage loggosMessage = new LoggosMessage(level, LOGGOS_CONTEXT, message, tag);
            // If Infra has not created a Loggos yet, the entry is dropped without notice.
            Loggos loggos = Infra.instance.getLoggos();
            if (loggos != null) {
                loggos.sendMessageImmediately(loggosMessage);
            }
        }
    }

    /**
     * Inner class holding only constants that callers pass as flowTag to the three-argument log
     * methods.
     */
    public class FlowTags {
        public static final String LOGIN = "LOGIN_FLOW";
        public static final String DIALOGS = "MULTI_DIALOG_FLOW";
        public static final String DECRYPTION = "DECRYPTION";
        public static final String QUICK_REPLIES = "QuickReplies";
    }
}
