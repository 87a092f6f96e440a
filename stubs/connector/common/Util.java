/*
 * Stand-in replacement for the connector.common library's Util, which no registry serves:
 * only the members this bundle calls, written from their callers.
 */
package connector.common;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Util {

    private Util() {
    }

    /** True for Boolean.TRUE or a string reading "true" in any case. */
    public static boolean otob(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        return o != null && "true".equalsIgnoreCase(o.toString().trim());
    }

    /** A number, or the integer a string holds; 0 for null or text that is no number. */
    public static int otoi(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return (o == null) ? 0 : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The string form; a list becomes its values joined by commas. */
    public static String otos(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (List<?>) o) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(item);
            }
            return sb.toString();
        }
        return o.toString();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /** True for null, or a string of only whitespace. */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotNullOrEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    /** A string is sent as it is; anything else is rendered as JSON; null stays null. */
    public static String preparePayloadJson(Object payload) {
        if (payload == null || payload instanceof String) {
            return (String) payload;
        }
        return JsonUtil.render(payload);
    }
}
