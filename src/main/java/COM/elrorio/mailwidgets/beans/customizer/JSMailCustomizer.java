package COM.elrorio.mailwidgets.beans.customizer;

import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Customizer;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Customizer of a mail bean: a labelled field for each property that the bean's BeanInfo lists.
 * Enter in a field writes its text to the bean through the property's editor. The fields are
 * Swing ones because AWT's own fields cannot be made without a display.
 */
public class JSMailCustomizer extends Panel implements Customizer {

  private Object bean;

  public void setObject(Object bean) {
    this.bean = bean;
    // Clears the fields of an earlier bean, so repeated calls do not stack them.
    removeAll();
    try {
      // Stopping at Object leaves out the "class" property that every bean has.
      PropertyDescriptor[] pd = Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors();
      setLayout(new GridLayout(pd.length, 2));
      for (int i = 0; i < pd.length; i++) {
        add(new JLabel(pd[i].getDisplayName()));
        add(createField(pd[i]));
      }
    } catch (Exception e) {
      // An exception, such as a property with no editor, stops the loop and keeps the fields built
      // so far.
      System.out.println(e);
    }
  }

  // A field showing the property's value as its editor's text
  private JTextField createField(final PropertyDescriptor pd) throws Exception {
    // A property's own editor class is made for this bean; otherwise the type's registered editor
    // is used.
    final PropertyEditor editor = (pd.getPropertyEditorClass() != null)
        ? pd.createPropertyEditor(bean) : PropertyEditorManager.findEditor(pd.getPropertyType());
    editor.setValue(pd.getReadMethod().invoke(bean));

    final JTextField field = new JTextField(editor.getAsText(), 20);
    field.setName(pd.getName());
    field.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        try {
          // Taken before setAsText, which replaces the editor's value.
          Object oldValue = editor.getValue();
          editor.setAsText(field.getText());
          pd.getWriteMethod().invoke(bean, editor.getValue());
          // Customizer listeners learn of the change through Component's firePropertyChange.
          firePropertyChange(pd.getName(), oldValue, editor.getValue());
        } catch (Exception e) {
          System.out.println(e);
        }
      }
    });
    return field;
  }
}
