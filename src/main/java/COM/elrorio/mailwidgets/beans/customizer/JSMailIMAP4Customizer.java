package COM.elrorio.mailwidgets.beans.customizer;

/**
 * Customizer of the IMAP4 mailbox bean (see JSMailCustomizer).
 */
public class JSMailIMAP4Customizer extends JSMailCustomizer {
}
