package branobex.connector;

/**
 * No object matches the identity asked for.
 */
public class ObjectNotFoundException extends ConnectorException {

    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(String message) {
        super(message);
    }

    public ObjectNotFoundException(Throwable cause) {
        super(cause);
    }
}
