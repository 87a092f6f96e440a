package eldevan.tools;

import java.util.ResourceBundle;

/**
 * A text of the bundle's message catalogue (eldevan/messages.properties), found by its key.
 */
public class Message {

  private static final String BUNDLE = "eldevan.messages";

  private final String key;

  public Message(String key) {
    this.key = key;
  }

  /** The text for the key, or the key itself where the catalogue has none. */
  public String getMessage() {
    ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE);
    return bundle.containsKey(key) ? bundle.getString(key) : key;
  }
}
