package branobex.scim.common;

/**
 * An attribute of a SCIM 2 schema.
 */
public class SchemaAttribute {

    /**
     * The SCIM 2 data types.
     */
    public enum Type {
        STRING, BOOLEAN, DECIMAL, INTEGER, DATE_TIME, BINARY, REFERENCE, COMPLEX
    }
}
