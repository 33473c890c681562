package COM.elrorio.event;

import COM.elrorio.mailwidgets.JSMessage;

/**
 * Tells a JSMailListener that mail arrived (id 18050, no message) or was sent (id 18000, with
 * the message sent).
 */
public class JSMailEvent extends JSEvent {

  protected int id;
  protected JSMessage message;

  /**
   * Values are kept as given; message may be null.
   */
  public JSMailEvent(Object source, int id, JSMessage message) {
    super(source);
    this.id = id;
    this.message = message;
  }
}
