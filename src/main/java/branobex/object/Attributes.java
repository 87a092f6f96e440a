package branobex.object;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of attribute names to values that keeps the order in which they were put.
 */
public class Attributes<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public Attributes() {
        super();
    }

    public Attributes(Map<? extends K, ? extends V> map) {
        super(map);
    }
}
