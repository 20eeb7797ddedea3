/*
 * Debug logging wrappers that pass messages to android.util.Log.d only when ENABLE_LOG is true;
 * with it false, every call does nothing.
 */
package it.jalrofen.roma.utility;

public class Log
{
    private static final String TAG = "jalrofen_log";
    private static final boolean ENABLE_LOG = false;

    public static void log(String toLog)
    {
        if (ENABLE_LOG)
            android.util.Log.d(TAG, toLog);
    }

    public static void log(String TAG, String toLog)
    {
        if (ENABLE_LOG)
            android.util.Log.d(TAG, toLog);
    }
}
