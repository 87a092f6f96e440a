package branobex.object;

import java.util.ArrayList;
import java.util.List;

/**
 * An application definition: the connector's settings, the features it offers and the schema
 * of each object type.
 */
public class Application {

    /**
     * Optional behaviour an application offers.
     */
    public enum Feature {
        DIRECT_PERMISSIONS
    }

    private Attributes<String, Object> _attributes = new Attributes<String, Object>();

    private List<Schema> _schemas = new ArrayList<Schema>();

    private List<Feature> _features = new ArrayList<Feature>();

    public Application() {
    }

    public Attributes<String, Object> getAttributes() {
        return _attributes;
    }

    public List<Schema> getSchemas() {
        return _schemas;
    }

    /**
     * The schema of the object type, or null.
     */
    public Schema getSchema(String objectType) {
        for (Schema schema : _schemas) {
            if (schema.getObjectType().equals(objectType)) {
                return schema;
            }
        }
        return null;
    }

    public List<Feature> getFeatures() {
        return _features;
    }

    /**
     * The feature names separated by commas; empty, never null, when there are none.
     */
    public String getFeaturesString() {
        StringBuilder sb = new StringBuilder();
        for (Feature feature : _features) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(feature.name());
        }
        return sb.toString();
    }
}
