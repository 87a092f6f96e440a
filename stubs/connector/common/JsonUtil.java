/*
 * Stand-in replacement for the connector.common library's JsonUtil, which no registry serves:
 * JSON rendering and path reads, handed on to gson.
 */
package connector.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class JsonUtil {

    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    public static String render(Object o) {
        return GSON.toJson(o);
    }

    /**
     * The value at a dot-separated path of object keys in the JSON text, as a string; null
     * where the path leads nowhere.
     */
    public static String get(String json, String path) {
        JsonElement element = JsonParser.parseString(json);
        for (String key : path.split("\\.")) {
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            element = element.getAsJsonObject().get(key);
        }
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
