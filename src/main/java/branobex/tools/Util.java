package branobex.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Static helpers shared by the connectors.
 */
public class Util {

    /**
     * The system property that names the application home.
     */
    public static final String APPLICATION_HOME_PROPERTY = "branobex.home";

    /**
     * The environment variable read when the property is not set.
     */
    public static final String APPLICATION_HOME_ENV = "BRANOBEX_HOME";

    private Util() {
    }

    /**
     * The folder that relative file names fall back to: the branobex.home system property, else
     * the BRANOBEX_HOME environment variable.
     *
     * @throws GeneralException when neither is set
     */
    public static String getApplicationHome() throws GeneralException {
        String home = System.getProperty(APPLICATION_HOME_PROPERTY);
        if (home == null || home.trim().length() == 0) {
            home = System.getenv(APPLICATION_HOME_ENV);
        }
        if (home == null || home.trim().length() == 0) {
            throw new GeneralException("The application home is not set: define " + APPLICATION_HOME_PROPERTY
                    + " or " + APPLICATION_HOME_ENV + ".");
        }
        return home;
    }

    public static int size(Collection<?> c) {
        return (c == null) ? 0 : c.size();
    }

    /**
     * True for a Boolean true or a string that reads "true", whatever its case.
     */
    public static boolean getBoolean(Map<?, ?> map, String key) {
        return map != null && otob(map.get(key));
    }

    /**
     * The items of the list joined by commas; null for a null list.
     */
    public static String listToCsv(List<?> list) {
        if (list == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(o);
        }
        return sb.toString();
    }

    public static String otoa(Object o) {
        return (o == null) ? null : o.toString();
    }

    public static boolean otob(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        return o != null && "true".equalsIgnoreCase(o.toString().trim());
    }

    /**
     * A collection becomes a list of its values as strings; a string becomes the list of its
     * comma-separated parts; null stays null.
     */
    public static List<String> otol(Object o) {
        if (o == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        if (o instanceof Collection) {
            for (Object item : (Collection<?>) o) {
                list.add(otoa(item));
            }
        } else {
            for (String part : o.toString().split(",")) {
                list.add(part.trim());
            }
        }
        return list;
    }

    /**
     * An empty iterable in place of null.
     */
    public static <T> Iterable<T> safeIterable(Iterable<T> iterable) {
        return (iterable == null) ? Collections.<T>emptyList() : iterable;
    }
}
