package COM.elrorio.mailwidgets.beans.propertyeditors;

import java.beans.PropertyEditorSupport;

/**
 * Editor of an int property whose setter accepts a fixed set of values, each offered by a tag.
 */
public class JSTagEditor extends PropertyEditorSupport {

  private String[] tags;
  private int[] values;

  protected JSTagEditor(String[] tags, int[] values) {
    this.tags = tags;
    this.values = values;
  }

  public String[] getTags() {
    return tags;
  }

  public String getAsText() {
    // A value that no tag lists shows as the first tag; a non-Integer value throws
    // ClassCastException.
    int value = ((Integer) getValue()).intValue();
    for (int i = 0; i < values.length; i++)
      if (values[i] == value)
        return tags[i];
    return tags[0];
  }

  public void setAsText(String text) {
    for (int i = 0; i < tags.length; i++)
      if (tags[i].equals(text)) {
        setValue(Integer.valueOf(values[i]));
        return;
      }
    // Unknown text is refused, as PropertyEditor.setAsText does for bad input.
    throw new IllegalArgumentException(text);
  }
}
