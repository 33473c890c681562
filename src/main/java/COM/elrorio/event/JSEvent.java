package COM.elrorio.event;

import java.util.EventObject;

/**
 * The base of the events that the mailboxes dispatch.
 */
public class JSEvent extends EventObject {

  /**
   * The source is the dispatching mailbox; EventObject throws IllegalArgumentException on a null
   * source.
   */
  public JSEvent(Object source) {
    super(source);
  }
}
