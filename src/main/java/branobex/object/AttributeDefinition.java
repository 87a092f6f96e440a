/*
 * Holds one attribute's name, type, description, required flag, default value and multi-valued
 * flag. AbstractConnector.defaultTransformObject reads the type and the multi-valued flag to shape
 * the values it reads from a native map.
 */
package branobex.object;

/**
 * The definition of one attribute of a schema or of an application's configuration.
 */
public class AttributeDefinition {

    /**
     * These are the only types that CollectorServices.coerceValue turns into strings; values of
     * other types pass through unchanged.
     */
    public static final String TYPE_STRING = "string";

    public static final String TYPE_SECRET = "secret";

    private String _name;

    private String _type;

    private String _description;

    private boolean _required;

    private Object _defaultValue;

    /**
     * No constructor sets this, so it stays false until setMultiValued is called.
     */
    private boolean _multiValued;

    public AttributeDefinition(String name, String type) {
        this(name, type, null);
    }

    /**
     * The shorter constructors chain to the five-argument one with required set to false and no
     * default value.
     */
    public AttributeDefinition(String name, String type, String description) {
        this(name, type, description, false, null);
    }

    public AttributeDefinition(String name, String type, String description, boolean required,
                               Object defaultValue) {
        _name = name;
        _type = type;
        _description = description;
        _required = required;
        _defaultValue = defaultValue;
    }

    public String getName() {
        return _name;
    }

    public String getType() {
        return _type;
    }

    public boolean isMultiValued() {
        return _multiValued;
    }

    public void setMultiValued(boolean multiValued) {
        _multiValued = multiValued;
    }

    /**
     * No separate internal name is kept, so this is the attribute's name.
     */
    public String getInternalOrName() {
        return _name;
    }
}
