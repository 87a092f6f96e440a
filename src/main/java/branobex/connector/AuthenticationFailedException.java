/*
 * A ConnectorException subtype that authenticate declares, so callers can tell refused credentials
 * apart from other failures.
 */
package branobex.connector;

/**
 * The native system refused the credentials.
 */
public class AuthenticationFailedException extends ConnectorException {

    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message) {
        super(message);
    }

    public AuthenticationFailedException(Throwable cause) {
        super(cause);
    }
}
