package COM.elrorio.mailwidgets;

/**
 * A mailbox that sends mail.
 */
public interface JSOutgoingMailboxInterface extends JSMailboxInterface {
}
