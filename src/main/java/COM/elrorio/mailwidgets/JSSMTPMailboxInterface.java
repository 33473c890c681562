package COM.elrorio.mailwidgets;

/**
 * The SMTP mailbox, implemented by JSSMTPMailbox.
 */
public interface JSSMTPMailboxInterface extends JSOutgoingMailboxInterface {
}
