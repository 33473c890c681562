package COM.elrorio.mailwidgets;

/**
 * The common type of every mailbox.
 */
public interface JSMailboxInterface {
}
