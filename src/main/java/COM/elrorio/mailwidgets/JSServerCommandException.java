package COM.elrorio.mailwidgets;

import java.io.IOException;

/**
 * Thrown when the mail server refuses a command or gives no answer.
 */
public class JSServerCommandException extends IOException {

  /**
   * An IOException, so the session methods' IOException clauses also cover refused commands.
   */
  public JSServerCommandException(String message) {
    super(message);
  }
}
