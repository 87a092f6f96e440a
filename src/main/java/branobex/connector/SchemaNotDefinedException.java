package branobex.connector;

/**
 * The application defines no schema for the object type.
 */
public class SchemaNotDefinedException extends ConnectorException {

    private static final long serialVersionUID = 1L;

    public SchemaNotDefinedException(String message) {
        super(message);
    }

    public SchemaNotDefinedException(Throwable cause) {
        super(cause);
    }
}
