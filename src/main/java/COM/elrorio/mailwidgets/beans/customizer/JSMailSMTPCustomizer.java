package COM.elrorio.mailwidgets.beans.customizer;

/**
 * Customizer of the SMTP mailbox bean (see JSMailCustomizer).
 */
public class JSMailSMTPCustomizer extends JSMailCustomizer {
}
