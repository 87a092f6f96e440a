package eldevan;

/**
 * The connector's settings are wrong for the target system.
 */
public class InvalidConfigurationException extends ConnectorException {

  private static final long serialVersionUID = 1L;

  public InvalidConfigurationException(String message, String suggestionKey, Throwable cause) {
    super(message, suggestionKey, cause);
  }
}
