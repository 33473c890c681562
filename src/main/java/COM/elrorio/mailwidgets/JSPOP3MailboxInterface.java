package COM.elrorio.mailwidgets;

/**
 *	<P>PURPOSE:	Interface for the JSPOP3Mailbox object.<BR>
 *
 */

public interface JSPOP3MailboxInterface
        extends JSIncomingMailboxInterface {}
