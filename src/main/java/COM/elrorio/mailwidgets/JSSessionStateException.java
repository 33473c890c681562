package COM.elrorio.mailwidgets;

import java.io.IOException;

/**
 * Thrown when a session is not in the state a command needs; the message names that state.
 */
public class JSSessionStateException extends IOException {

  /**
   * An IOException, so it reaches callers through the usual I/O throws clauses.
   */
  public JSSessionStateException(String expectedState) {
    super(expectedState);
  }
}
