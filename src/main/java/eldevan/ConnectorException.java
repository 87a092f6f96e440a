package eldevan;

/**
 * Unchecked failure of a connector, with an optional key of the suggestion shown to the user.
 */
public class ConnectorException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /** Key of the suggestion for this failure; null when there is none. */
  private final String suggestionKey;

  public ConnectorException(String message) {
    this(message, null, null);
  }

  public ConnectorException(Throwable cause) {
    super(cause);
    this.suggestionKey = null;
  }

  public ConnectorException(String message, Throwable cause) {
    this(message, null, cause);
  }

  public ConnectorException(String message, String suggestionKey, Throwable cause) {
    super(message, cause);
    this.suggestionKey = suggestionKey;
  }

  public String getSuggestionKey() {
    return suggestionKey;
  }
}
