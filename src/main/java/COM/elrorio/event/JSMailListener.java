package COM.elrorio.event;

import java.util.EventListener;

/**
 * Hears of mail that a mailbox received or sent.
 */
public interface JSMailListener extends EventListener {

  /**
   * The event for received mail carries no message; the one for sent mail does.
   */
  public void updateMailReceived(JSMailEvent e);

  public void updateMailSent(JSMailEvent e);
}
