package eldevan;

/**
 * One change to an attribute of an object.
 */
public class Item {

  /** What the change does to the attribute's values. */
  public enum Operation {
    Add, Set, Remove
  }
}
