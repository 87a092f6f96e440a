package eldevan;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an operation: it fails once any failure is recorded.
 */
public class Result {

  /** Failures recorded, in order. */
  private final List<Exception> errors = new ArrayList<>();

  public void fail(Exception e) {
    errors.add(e);
  }

  public boolean isFailed() {
    return !errors.isEmpty();
  }

  public List<Exception> getErrors() {
    return errors;
  }
}
