/*
 * Stand-in replacement for the connector.common library's LoggingUtil, which no registry serves:
 * commons-logging with MessageFormat patterns.
 */
package connector.common;

import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoggingUtil {

    private LoggingUtil() {
    }

    public static void debug(Class<?> type, String pattern, Object[] args) {
        Log log = LogFactory.getLog(type);
        if (log.isDebugEnabled()) {
            log.debug(format(pattern, args));
        }
    }

    public static void warn(Class<?> type, String pattern, Object[] args) {
        LogFactory.getLog(type).warn(format(pattern, args));
    }

    public static void error(Class<?> type, String pattern, Object[] args) {
        LogFactory.getLog(type).error(format(pattern, args));
    }

    /** The pattern as it is without arguments, else filled in by MessageFormat. */
    private static String format(String pattern, Object[] args) {
        return (args == null) ? pattern : MessageFormat.format(pattern, args);
    }
}
