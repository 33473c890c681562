package COM.elrorio.mailwidgets.beans.customizer;

/**
 * Customizer of the POP3 mailbox bean (see JSMailCustomizer).
 */
public class JSMailPOP3Customizer extends JSMailCustomizer {
}
