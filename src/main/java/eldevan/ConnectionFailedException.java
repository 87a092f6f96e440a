package eldevan;

/**
 * The target system could not be reached.
 */
public class ConnectionFailedException extends ConnectorException {

  private static final long serialVersionUID = 1L;

  public ConnectionFailedException(String message, String suggestionKey, Throwable cause) {
    super(message, suggestionKey, cause);
  }
}
