package COM.elrorio.mailwidgets.beans.propertyeditors;

/**
 * Editor of the SMTP mailbox's receipt condition, named as the DSN NOTIFY parameter names it.
 * FAILURE is the default 0; the others are the bits SUCCESS 2, FAILURE 4 and DELAY 8, or 1 for
 * NEVER.
 */
public class ReceiptConditionEditor extends JSTagEditor {

  public ReceiptConditionEditor() {
    super(new String[] {"FAILURE", "SUCCESS", "FAILURE,SUCCESS", "DELAY", "DELAY,SUCCESS", "DELAY,FAILURE",
        "DELAY,FAILURE,SUCCESS", "NEVER"}, new int[] {0, 2, 6, 8, 10, 12, 14, 1});
  }

  // Any odd value means NEVER, and any even value not listed FAILURE
  public String getAsText() {
    // Example: 3 shows NEVER; 4 is unlisted and shows FAILURE, which setAsText turns into 0.
    if (((Integer) getValue()).intValue() % 2 == 1)
      return "NEVER";
    return super.getAsText();
  }
}
