package flipboard.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A named log written to the Android log, with the name as tag. Debug and info lines are written
 * only while the log is enabled; warnings and errors always are. Messages are String.format
 * patterns, where %E prints a Throwable argument with its stack trace.
 */
public class Log2 {

    public enum LogLevel {
        DEBUG, ERROR, WARN
    }

    private static final Pattern SPEC = Pattern.compile("%(\\d+\\$)?[-#+ 0,(<]*\\d*(\\.\\d+)?[tT]?[a-zA-Z%]");
    private static final List<Log2> logs = new ArrayList<>();
    private static volatile boolean verbose;

    /** The app's main log, always enabled. Logs created under it start enabled too. */
    public static final Log2 main = new Log2("main", true);
    public static final Log2 MAIN = main;
    public static final Log2 LOG = main;
    public static final Log2 logger = main;
    public static final Log2 Logger = main;
    /** The parent of the quiet logs: they start disabled, see {@link Setup#initialize}. */
    public static final Log2 DEFAULT = new Log2("default", false);

    public final String name;
    public boolean enabled;

    /** {@link #isEnabled}, under the name the home carousel reads. */
    public boolean getDebugEnabled() {
        return isEnabled();
    }

    public boolean isEnabled() {
        return enabled;
    }

    private Log2(String name, boolean enabled) {
        this.name = name;
        synchronized (logs) {
            this.enabled = enabled || verbose;
            logs.add(this);
        }
    }

    /** A quiet log (see {@link #DEFAULT}). */
    public static Log2 create(String name) {
        return create(DEFAULT, name);
    }

    /** A log that starts enabled when its parent is. */
    public static Log2 create(Log2 parent, String name) {
        return new Log2(name, parent.enabled);
    }

    /** The main log. */
    public static Log2 getLogger() {
        return main;
    }

    public static Log2 getLogger(String name) {
        return create(name);
    }

    public static class Setup {
        /**
         * Called once as the app starts. With `adb shell setprop log.tag.flipboard DEBUG` every log
         * is then enabled, the quiet ones too, including those created later.
         */
        public static void initialize() {
            synchronized (logs) {
                verbose = Log.isLoggable("flipboard", Log.DEBUG);
                for (Log2 log : logs) {
                    log.enabled |= verbose;
                }
            }
        }
    }

    /** Writes to the main log at the given level. */
    public static void log(LogLevel level, String format, Object... args) {
        if (level == LogLevel.ERROR) {
            main.error(format, args);
        } else if (level == LogLevel.WARN) {
            main.warning(format, args);
        } else {
            main.debug(format, args);
        }
    }

    /** The first length characters of s, for values such as tokens that must not be logged whole. */
    public static String truncate(int length, String s) {
        return s == null || s.length() <= length ? s : s.substring(0, length);
    }

    public void debug(String format, Object... args) {
        if (enabled) {
            print(Log.DEBUG, format(format, args));
        }
    }

    public void log(String format, Object... args) {
        debug(format, args);
    }

    public void info(String format, Object... args) {
        if (enabled) {
            print(Log.INFO, format(format, args));
        }
    }

    public void warning(String format, Object... args) {
        print(Log.WARN, format(format, args));
    }

    public void warn(String format, Object... args) {
        warning(format, args);
    }

    public void warning(Throwable t) {
        print(Log.WARN, describe(t));
    }

    public void error(String format, Object... args) {
        print(Log.ERROR, format(format, args));
    }

    public void error(Throwable t) {
        print(Log.ERROR, describe(t));
    }

    public void logException(Throwable t) {
        error(t);
    }

    /** Logs the error and reports it as a non-fatal crash, with the first Throwable argument as cause. */
    public void report(String format, Object... args) {
        String message = format(format, args);
        Throwable cause = null;
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                cause = (Throwable) arg;
                break;
            }
        }
        print(Log.ERROR, message);
        FlipboardUtils.reportCrash(new RuntimeException(message, cause), message);
    }

    /** Logs the exception and reports it as a non-fatal crash. */
    public void reportException(Throwable t) {
        error(t);
        FlipboardUtils.reportCrash(t, t.toString());
    }

    private void print(int priority, String message) {
        Log.println(priority, name, message);
    }

    private static String describe(Throwable t) {
        String trace = Log.getStackTraceString(t);
        return trace.isEmpty() ? String.valueOf(t) : trace;
    }

    /**
     * String.format in which each %E (also with a width, as in %3E) whose argument is a Throwable
     * prints that Throwable's stack trace. Without arguments the text is taken as it is, and a
     * pattern that does not fit its arguments is printed with the arguments after it.
     */
    static String format(String format, Object[] args) {
        if (args == null || args.length == 0) {
            return format;
        }
        Object[] values = args.clone();
        Matcher m = SPEC.matcher(format);
        StringBuffer sb = new StringBuffer();
        int next = 0;
        while (m.find()) {
            String spec = m.group();
            char conversion = spec.charAt(spec.length() - 1);
            if (conversion == '%' || conversion == 'n') {
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1).replace("$", "")) - 1 : next++;
            if (conversion == 'E' && index < values.length && values[index] instanceof Throwable) {
                values[index] = describe((Throwable) values[index]);
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) != null ? "%" + m.group(1) + "s" : "%s"));
            }
        }
        m.appendTail(sb);
        try {
            return String.format(sb.toString(), values);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.toString(args);
        }
    }
}
