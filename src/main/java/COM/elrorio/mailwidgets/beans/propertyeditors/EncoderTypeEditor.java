package COM.elrorio.mailwidgets.beans.propertyeditors;

/**
 * Editor of the SMTP mailbox's encoder type.
 */
public class EncoderTypeEditor extends JSTagEditor {

  public EncoderTypeEditor() {
    // Each tag's value is its position in the list, from 0 for none.
    super(new String[] {"none", "base64", "uuencode", "binhex"}, new int[] {0, 1, 2, 3});
  }
}
