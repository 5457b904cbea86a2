package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * The push side's log. SmartPush.setDebugMode sets its level: V in debug mode, NONE to silence it.
 */
public class PushLog {
    private static volatile LogLevel level = LogLevel.I;
    private static String prefix = "";

    /**
     * Lines written after this start with the app's package name.
     */
    public static void init(Context context) {
        prefix = context.getPackageName() + ": ";
    }

    public static void setLevel(LogLevel logLevel) {
        level = logLevel;
    }

    public static void info(String tag, String message) {
        write(LogLevel.I, Log.INFO, tag, message);
    }

    public static void error(String tag, String message) {
        write(LogLevel.E, Log.ERROR, tag, message);
    }

    private static void write(LogLevel lineLevel, int priority, String tag, String message) {
        if (lineLevel.compareTo(level) >= 0) {
            Log.println(priority, tag, prefix + message);
        }
    }
}
