package COM.elrorio.mailwidgets.beans.propertyeditors;

/**
 * Editor of the SMTP mailbox's receipt type: the full message or its headers only.
 */
public class ReceiptTypeEditor extends JSTagEditor {

  public ReceiptTypeEditor() {
    // Only "full" (0) and "headers" (1) are accepted as text.
    super(new String[] {"full", "headers"}, new int[] {0, 1});
  }
}
