/*
 * Describes the POP3 mailbox bean to JavaBeans introspection, so a builder tool calls these
 * getters instead of reflecting over the bean itself. The mailbox, customizer, String and listener
 * classes are resolved by name through loadClass and cached in static fields. The bean and
 * customizer references are filled during class initialization, and the String and listener
 * references on first use. Each descriptor getter builds new descriptors on every call. Together
 * they tie display names to properties, named parameters to public methods, and one listener
 * interface to its add and remove methods.
 */
package COM.elrorio.mailwidgets;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.ParameterDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * <P>PURPOSE:	The class is designed to provide customized<BR>
 *			 		 introspection information about the JSMail<BR>
 *					       bean.<BR>
 *<BR>
 */

public class JSPOP3MailboxBeanInfo 
    extends SimpleBeanInfo 
    implements Serializable {
  /**
   * Cached class references that start null. Because mailboxClassRef is declared before beanClass,
   * it is still null when beanClass is initialized, so loadClass runs and caches the mailbox class
   * here; getMethodDescriptors later reads that cached reference directly.
   */
  static Class mailboxClassRef;
  static Class customizerClassRef;
  static Class stringClassRef;
  static Class mailListenerClassRef;
  
  // Bean Descriptor //  
  
  private static final Class beanClass =
    mailboxClassRef   != null ? mailboxClassRef   : ( mailboxClassRef   = loadClass( "COM.elrorio.mailwidgets.JSPOP3Mailbox" ));;
  private static final Class customizerClass = 
    customizerClassRef != null ? customizerClassRef : (customizerClassRef = loadClass( "COM.elrorio.mailwidgets.beans.customizer.JSMailPOP3Customizer" ));
    
  
  /**
   * <P>PURPOSE:	Get bean descriptor.<BR>
   *<BR>
   */	   

  public BeanDescriptor getBeanDescriptor(){
    BeanDescriptor 	descriptor;
    
    // Passing the customizer class lets a builder tool open that editor for the bean instead of a
    // plain property sheet.
    descriptor = new BeanDescriptor(beanClass , customizerClass);
    
    // The name is the programmatic identifier reported for the bean, while the display name is the
    // label a tool shows.
    descriptor.setName("JSMailWidgets (POP3)");
    descriptor.setDisplayName("MailWidgets (POP3)");
    descriptor.setExpert(false);
    descriptor.setShortDescription("MailWidgets (POP3) - Incoming Mailbox");
    
    return descriptor;
  }  
  
  // Bean Icon //
  
  /**
   * <P>PURPOSE:	Get 16x16 or 32x32 icon.<BR>
   *<BR>
   */	  
  
  public Image getIcon(int iconKind){
    // Only the two colour sizes are supplied, so monochrome icon kinds fall through to null,
    // meaning no icon. loadImage resolves the file as a resource relative to this class.
    if(iconKind == java.beans.BeanInfo.ICON_COLOR_16x16) {
      Image img = loadImage("mailwidgets16.gif");
      return img;
    }
    
    if(iconKind == java.beans.BeanInfo.ICON_COLOR_32x32) {
      Image img = loadImage("mailwidgets32.gif");
      return img;
    }
    
    return null;
  }	
  
  // Bean Properties //  
  
  /**
   * <P>PURPOSE:	Get property descriptors.<BR>
   *<BR>
   */	   
    
  public PropertyDescriptor[] getPropertyDescriptors(){
    // Each PropertyDescriptor(name, class) finds the accessor pair from the capitalised name; for
    // example, "hostName" needs getHostName or isHostName plus setHostName. If a lookup fails, the
    // exception is printed and that slot and every later slot stay null.
    PropertyDescriptor[]	pd = new PropertyDescriptor[7];
    
    try {
      pd[0] = new PropertyDescriptor("connected", 
                                     beanClass);      
      pd[0].setDisplayName("Connected");
      
      pd[1] = new PropertyDescriptor("hostName", 
                                     beanClass);      
      pd[1].setDisplayName("Host Name");
      
      pd[2] = new PropertyDescriptor("userName", 
                                     beanClass);      
      pd[2].setDisplayName("User Name");
      
      pd[3] = new PropertyDescriptor("password", 
                                     beanClass);      
      pd[3].setDisplayName("User Password");
      
      pd[4] = new PropertyDescriptor("mailPolling", 
                                     beanClass);      
      pd[4].setDisplayName("Mailbox Polling");
      
      pd[5] = new PropertyDescriptor("mailPollingInterval", 
                                     beanClass);      
      pd[5].setDisplayName("Polling Interval");  
      
      pd[6] = new PropertyDescriptor("debugMode", 
                                     beanClass);      
      pd[6].setDisplayName("Debug Mode");
    } catch(Exception e) {
      System.out.println(e);
    }
    
    return pd;
  }	
  
  // Bean Methods //
  
  /**
   * <P>PURPOSE:	Get method descriptors.<BR>
   *<BR>
   */	   
  
  public MethodDescriptor[] getMethodDescriptors(){
    Method[] 	methods = new Method[6];
    Class[]		classM;
    
    if (stringClassRef == null)
      stringClassRef = loadClass("java.lang.String");
    
    try {
      classM = new Class[0];
      // getMethod matches only public methods whose parameter types are exactly those given.
      methods[0] =mailboxClassRef.getMethod("updateMailbox", classM);
      
      classM = new Class[1];
      // Integer.TYPE is the primitive int class, so this matches retrieveMessage(int), not a
      // method taking Integer.
      classM[0] = Integer.TYPE;
      methods[1] =mailboxClassRef.getMethod("retrieveMessage", classM);
      
      classM = new Class[1];
      classM[0] = Integer.TYPE;
      methods[2] = mailboxClassRef.getMethod("retrieveHeader", classM);
      
      classM = new Class[1];
      classM[0] = Integer.TYPE;
      methods[3] = mailboxClassRef.getMethod("deleteMessage", classM);
      
      classM = new Class[1];
      classM[0] = stringClassRef;
      methods[4] = mailboxClassRef.getMethod("connect", classM);
      
      classM = new Class[2];
      classM[0] = stringClassRef;
      classM[1] = stringClassRef;
      methods[5] = mailboxClassRef.getMethod("login", classM);
      
    }catch(Exception e) {
      // Any method that cannot be found becomes an Error, so the caller never receives a partly
      // filled array.
      throw new Error("Missing method: " + e); 
    }
    
    MethodDescriptor[] md = new MethodDescriptor[6];
    md[0] = new MethodDescriptor(methods[0]);
    
    // This single unnamed parameter descriptor is passed for the three methods that take one int.
    ParameterDescriptor[] parameterDescriptors = new ParameterDescriptor[1];
    parameterDescriptors[0] = new ParameterDescriptor();
    
    md[1] = new MethodDescriptor(methods[1], parameterDescriptors);
    md[2] = new MethodDescriptor(methods[2], parameterDescriptors);
    md[3] = new MethodDescriptor(methods[3], parameterDescriptors);
    
    parameterDescriptors[0] = new ParameterDescriptor();
    parameterDescriptors[0].setName("hostName");  
    md[4] = new MethodDescriptor(methods[4], parameterDescriptors);
    
    // A new two-element array holds login's parameters in declaration order: user name, then
    // password.
    parameterDescriptors = new ParameterDescriptor[2];
    parameterDescriptors[0] = new ParameterDescriptor();
    parameterDescriptors[0].setName("userName"); 
    parameterDescriptors[1] = new ParameterDescriptor();
    parameterDescriptors[1].setName("password"); 
    md[5] = new MethodDescriptor(methods[5], parameterDescriptors);
    
    return md;
  }	
  
  /**
   * <P>PURPOSE:	Get event set descriptors.<BR>
   *<BR>
   */	   
  
  public EventSetDescriptor[] getEventSetDescriptors(){
    try {
      EventSetDescriptor esd1;
      
      // These are the names the descriptor looks up as methods on the listener interface.
      String[] methods = {"updateMailReceived", "updateMailSent"};
      
      // The listener class is loaded and cached on first call. addJSMailListener and
      // removeJSMailListener must exist on the bean class, or an IntrospectionException is raised
      // and rethrown below as an Error.
      esd1 = new EventSetDescriptor(beanClass, "JSMail",
                                    mailListenerClassRef != null ? mailListenerClassRef   : ( mailListenerClassRef   = loadClass( "COM.elrorio.event.JSMailListener" )),
                                    methods, "addJSMailListener",
                                    "removeJSMailListener");
      esd1.setName("JSMailEvent");
      esd1.setDisplayName("Mailbox mail events");
      esd1.setExpert(false);
      esd1.setShortDescription("Mailbox mail events");
      
      EventSetDescriptor[] rv = {esd1};
      return rv;
      
    } catch(IntrospectionException e) {
      throw new Error(e.toString());
    }
  }
  
  // Support Methods //  
  
  static Class loadClass(final String className) {
    try {
      // Turns the checked ClassNotFoundException into an unchecked error, so this method can be
      // called from static field initializers, which cannot throw checked exceptions.
      return Class.forName( className );
    } catch ( ClassNotFoundException e ) {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }
  
}
