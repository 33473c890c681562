package COM.elrorio.mailwidgets;

/**
 * This interface defines a local mailbox that is both incoming and outgoing.
 *
 * @see JSIncomingMailboxInterface
 */

public interface JSLocalMailboxInterface extends JSIncomingMailboxInterface, JSOutgoingMailboxInterface {
    // no methods
}
