/*
 * Checks that the three mailbox beans' BeanInfo supplies a working customizer and, for the SMTP
 * bean, working property editors. Each customizer is built through its no-argument constructor and
 * bound with setObject. It is then driven through a named text field to show that edits reach the
 * bean. Each SMTP property that declares an editor class then has its offered tags round-tripped
 * through the editor and the bean's setter and getter.
 */
package COM.elrorio.mailwidgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Panel;
import java.beans.Customizer;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class MailboxBeanInfoTest {

  @Test
  void beanInfosGiveCustomizersAndEditors() throws Exception {
    Object[] beans = {new JSPOP3Mailbox(), new JSIMAP4Mailbox(), new JSSMTPMailbox()};
    for (Object bean : beans) {
      Class customizerClass = Introspector.getBeanInfo(bean.getClass()).getBeanDescriptor().getCustomizerClass();
      Customizer customizer = (Customizer) customizerClass.getConstructor().newInstance();
      assertTrue(customizer instanceof Panel);
      customizer.setObject(bean);

      // A field edited in the customizer is written to the bean.
      JTextField hostName = field((Container) customizer, "hostName");
      hostName.setText("mail.example.org");
      // postActionEvent notifies the field's action listeners as pressing Enter would. The getter
      // is read reflectively so one loop serves all three bean classes.
      hostName.postActionEvent();
      assertEquals("mail.example.org", bean.getClass().getMethod("getHostName").invoke(bean));
    }

    JSSMTPMailbox smtp = new JSSMTPMailbox();
    int editors = 0;
    for (PropertyDescriptor pd : Introspector.getBeanInfo(JSSMTPMailbox.class).getPropertyDescriptors()) {
      if (pd.getPropertyEditorClass() == null) continue;
      editors++;
      PropertyEditor editor = pd.createPropertyEditor(smtp);
      for (String tag : editor.getTags()) {
        editor.setAsText(tag);
        assertEquals(tag, editor.getAsText());
        // The setter keeps each value offered.
        pd.getWriteMethod().invoke(smtp, editor.getValue());
        assertEquals(editor.getValue(), pd.getReadMethod().invoke(smtp));
      }
    }
    // Exactly three SMTP properties must declare an editor class.
    assertEquals(3, editors);
  }

  /**
   * Searches only the direct children of the container, matching on component name; a miss fails
   * the test with the property name as its message.
   */
  static JTextField field(Container customizer, String property) {
    for (Component component : customizer.getComponents())
      if (property.equals(component.getName())) return (JTextField) component;
    throw new AssertionError(property);
  }
}
