package com.evdedex.infra.log;

import com.evdedex.infra.Infra;
import com.evdedex.infra.log.logreporter.loggos.Loggos;
import com.evdedex.infra.log.logreporter.loggos.LoggosMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * <h1>LPMobileLog</h1>
 * Class that wrap over the logger to allow a better control
 */
public class LPMobileLog {

    private static final String TAG = "Evdedex";
    /**
     * Only gates the local logger. i, w and e still pass their messages to Loggos when this is
     * false.
     */
    private static boolean DEBUG = true;
    private static ILogger logger = new DefaultAndroidLogger();
    public static final String LOGGOS_CONTEXT = "AndroidSdk";

    public static final String INFO = "INFO";
    public static final String WARNING = "WARNING";
    public static final String ERROR = "ERROR";

    /**
     * Set the logger to use
     *
     * @param logger the logger to set
     */
    public static void setLogger(ILogger logger) {
        LPMobileLog.logger = logger;
    }

    /**
     * Set the debug mode
     *
     * @param debugMode true for debug mode and false for release
     */
    public static void setDebugMode(boolean debugMode) {
        LPMobileLog.DEBUG = debugMode;
    }

    /**
     * Send message to logger - it's used for development debug messages
     *
     * @param classTAG  The tag of the class when calling the method
     * @param string    Text to show in the debugger
     */
    public static void d(String classTAG, String string) {
        // Debug messages never reach Loggos.
        if (DEBUG)
            logger.d("Evdedex **" + classTAG + "**", string);
    }

    /**
     * Send message to logger - it's used for development debug messages
     *
     * @param classTAG  The tag of the class when calling the method
     * @param flowTag   The name of flow which strings executes (connect, send message, disconnect, etc)
     * @param string    Text to show in the debugger
     */
    public static void d(String classTAG, String flowTag, String string) {
        // For example, d("Conn", "connect", "open") logs tag "Evdedex **Conn**" with message
        // "--connect-- open".
        if (DEBUG)
            logger.d("Evdedex **" + classTAG + "**", "--" + flowTag + "-- " + string);
    }

    /**
     * Send message to logger - it's used for write some messages that are in information level
     *
     * @param classTAG  The tag of the class when calling the method
     * @param string    Text to show in the debugger
     */
    public static void i(String classTAG, String string) {
        if (DEBUG)
            logger.i("Evdedex **" + classTAG + "**", string);

        // Info messages are only queued. They leave with the next bulk send.
        addToLoggos(classTAG, string, INFO);
    }

    /**
     * Send message to logger - it's used for write some messages that are in warning level
     *
     * @param classTAG  The tag of the class when calling the method
     * @param string    Text to show in the debugger
     */
    public static void w(String classTAG, String string) {
        if (DEBUG)
            logger.w("Evdedex **" + classTAG + "**", string);

        addToLoggos(classTAG, string, WARNING);
    }

    /**
     * Send message to logger - it's used for write some messages that are in warning level
     *
     * @param classTAG  The tag of the class when calling the method
     * @param t         Error to show in the debugger
     */
    public static void w(String classTAG, Throwable t) {
        // Locally only the message is logged, while Loggos gets the full stack trace. t must not
        // be null.
        if (DEBUG)
            logger.w("Evdedex **" + classTAG + "**", "WARNING " + t.getMessage());

        addToLoggos(classTAG, getStackTrace(t), WARNING);
    }

    /**
     * Send message to logger - it's used for when error accrue
     *
     * @param classTAG  The tag of the class when calling the method
     * @param string    Text to show in the debugger
     */
    public static void e(String classTAG, String string) {
        if (DEBUG)
            logger.e("Evdedex **" + classTAG + "**", string);

        // Errors trigger an immediate send attempt, which Loggos still holds back if it sent less
        // than an hour ago.
        sendToLoggosNow(classTAG, string, ERROR);
    }

    /**
     * Send message to logger - it's used for write throwable when error accrue
     *
     * @param classTAG  The tag of the class when calling the method
     * @param t         Error to show in the debugger
     */
    public static void e(String classTAG, Throwable t) {
        if (DEBUG)
        {
            logger.e("Evdedex **" + classTAG + "**", "ERROR " + t.getMessage());
            t.printStackTrace();
        }

        sendToLoggosNow(classTAG, getStackTrace(t), ERROR);
    }

    /**
     * Renders the whole printStackTrace output, including causes, as one string.
     */
    private static String getStackTrace(Throwable aThrowable) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }

    private static void addToLoggos(String classTAG, String message, String level){
        LoggosMessage loggosMessage = new LoggosMessage(level, LOGGOS_CONTEXT, message, classTAG);
        // Messages are dropped while getLoggos returns null.
        Loggos loggos = Infra.instance.getLoggos();
        if (loggos != null)
            loggos.addMessage(loggosMessage);
    }

    private static void sendToLoggosNow(String classTAG, String message, String level){
        LoggosMessage loggosMessage = new LoggosMessage(level, LOGGOS_CONTEXT, message, classTAG);
        Loggos loggos = Infra.instance.getLoggos();
        if (loggos != null)
            loggos.sendMessageImmediately(loggosMessage);
    }
}
