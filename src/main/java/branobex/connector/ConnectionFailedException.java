package branobex.connector;

/**
 * The native system could not be reached or read.
 */
public class ConnectionFailedException extends ConnectorException {

    private static final long serialVersionUID = 1L;

    public ConnectionFailedException(String message) {
        super(message);
    }

    public ConnectionFailedException(Throwable cause) {
        super(cause);
    }
}
