package branobex.connector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import branobex.object.AttributeDefinition;

/**
 * Value conversions shared by the connectors.
 */
public class CollectorServices {

    private CollectorServices() {
    }

    /**
     * A single value of a string or secret attribute becomes its string form; lists and values of
     * other types are kept.
     */
    public static Object coerceValue(AttributeDefinition def, Object value) {
        if (value == null || value instanceof Collection) {
            return value;
        }
        String type = def.getType();
        if (AttributeDefinition.TYPE_STRING.equals(type) || AttributeDefinition.TYPE_SECRET.equals(type)) {
            return value.toString();
        }
        return value;
    }

    /**
     * The values of a collection as a list, or a list of the single value.
     */
    public static List<Object> buildList(Object value) {
        List<Object> list = new ArrayList<Object>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }
}
