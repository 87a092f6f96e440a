package eldevan;

/**
 * The target system did not answer in time.
 */
public class TimeoutException extends ConnectorException {

  private static final long serialVersionUID = 1L;

  public TimeoutException(String message, String suggestionKey, Throwable cause) {
    super(message, suggestionKey, cause);
  }
}
