package eldevan;

/**
 * The connector's account may not perform the operation.
 */
public class InsufficientPermissionException extends ConnectorException {

  private static final long serialVersionUID = 1L;

  public InsufficientPermissionException(String message, String suggestionKey, Throwable cause) {
    super(message, suggestionKey, cause);
  }
}
