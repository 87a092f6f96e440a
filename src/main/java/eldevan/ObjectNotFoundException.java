package eldevan;

/**
 * The object asked for does not exist on the target system.
 */
public class ObjectNotFoundException extends ConnectorException {

  private static final long serialVersionUID = 1L;

  public ObjectNotFoundException() {
    super((String) null);
  }

  public ObjectNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }

  public ObjectNotFoundException(String message, String suggestionKey, Throwable cause) {
    super(message, suggestionKey, cause);
  }
}
