/*
 * Describes the SMTP mailbox to JavaBeans builder tools: the bean class with its customizer, two
 * icons, six editable properties, two exposed methods and one listener event set. Every class is
 * resolved by name through classForName and kept in the static caches below. The mailbox and
 * customizer classes are resolved when this class initializes; the editor, String, message and
 * listener classes are resolved on the first call that needs them. A failed lookup becomes an
 * Error, except in getPropertyDescriptors, which prints the exception and returns the array with
 * the unfilled slots left null.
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
import java.lang.reflect.Method;

/*************************************************
* BeanInfo for the JSSMTPMailboxClass
*/


public class JSSMTPMailboxBeanInfo extends SimpleBeanInfo {

/*************************************************
* Bean class field
*/
  private static final Class beanClass = (JSSMTPMailboxBeanInfo.mailboxClassCache != null) ? 
      JSSMTPMailboxBeanInfo.mailboxClassCache : 
      (JSSMTPMailboxBeanInfo.mailboxClassCache = classForName("COM.elrorio.mailwidgets.JSSMTPMailbox"));
      
/*************************************************
* Customizer class field
*/
  private static final Class customizerClass = (JSSMTPMailboxBeanInfo.customizerClassCache != null) ?
      JSSMTPMailboxBeanInfo.customizerClassCache :
      (JSSMTPMailboxBeanInfo.customizerClassCache = classForName("COM.elrorio.mailwidgets.beans.customizer.JSMailSMTPCustomizer"));      
      
/*************************************************
* Class caches
*/      
  static Class mailboxClassCache;
  /**
   * These caches have no initializers, so they keep the values stored by the two static final
   * fields above even though they are declared after them; each cache stays null until the first
   * lookup of its class.
   */
  static Class customizerClassCache;
  static Class encoderTypeEditorClassCache;
  static Class receiptTypeEditorClassCache;
  static Class receiptConditionEditorClassCache;
  static Class stringClassCache;
  static Class messageClassCache;
  static Class mailListenerClassCache;

/*************************************************
* Bean descriptor
*/
  public BeanDescriptor getBeanDescriptor() {
    
    	// Passing the customizer class lets a builder tool open that customizer instead of a plain
    	// property sheet.
    	BeanDescriptor beanDescriptor = new BeanDescriptor(beanClass, customizerClass );
      beanDescriptor.setName("JSMailWidgets (SMTP)");
		beanDescriptor.setDisplayName("MailWidgets (SMTP)");
      beanDescriptor.setExpert( false );
		beanDescriptor.setShortDescription("MailWidgets (SMTP) - Outgoing Mailbox");
      return  beanDescriptor;
      
  }

/*************************************************
* Getting icons.
* @param iconKind Type of icon (32x32 or 16x16).
*/
  public Image getIcon( int iconKind ) {    
      
		// loadImage resolves the file name as a resource relative to this class; a missing file,
		// or any other icon kind such as a monochrome one, yields null.
		if( iconKind == ICON_COLOR_16x16 )	{
			Image img = loadImage("mailwidgets16.gif");
         return img;
		} else if( iconKind == ICON_COLOR_32x32 ) {
			Image img = loadImage("mailwidgets32.gif");
         return img;
		}
      return  null;  
    
  }
	
/*************************************************
* Property descriptors.
*/
  public PropertyDescriptor[] getPropertyDescriptors() {
    	// Each name needs matching get or is and set methods on the mailbox, for example
    	// getHostName and setHostName; a missing accessor throws IntrospectionException and leaves
    	// that slot and the later slots null.
    	PropertyDescriptor pd[] = new PropertyDescriptor[ 6 ];
      
    	try {      	
      		// Connected
        	pd[0] = new PropertyDescriptor( "connected", beanClass );        		
      		pd[0].setDisplayName("Connected");
	      	// Host Name
	     	pd[1] = new PropertyDescriptor( "hostName", beanClass );        	
	     	pd[1].setDisplayName("Host Name");
	            
	     	// Set Encoder type
	      	pd[2] = new PropertyDescriptor( "encoderType", beanClass );	       	
	     	// The editor class is loaded the first time descriptors are built; later calls reuse
	     	// the cached class.
	     	pd[2].setPropertyEditorClass
				(encoderTypeEditorClassCache != null ? 
            	encoderTypeEditorClassCache : 
	            (encoderTypeEditorClassCache = classForName("COM.elrorio.mailwidgets.beans.propertyeditors.EncoderTypeEditor"))
	        );
	      	pd[2].setDisplayName("Encoder Type");
	            
	      	// Get message receipt type
		     pd[3] = new PropertyDescriptor( "receiptType", beanClass );	        
		     pd[3].setDisplayName("Receipt Type");
	        pd[3].setPropertyEditorClass
				(receiptTypeEditorClassCache != null ?
	        	receiptTypeEditorClassCache :
	            (receiptTypeEditorClassCache = classForName("COM.elrorio.mailwidgets.beans.propertyeditors.ReceiptTypeEditor"))
	        );
	            
	      	// Set message receipt condition
		     pd[4] = new PropertyDescriptor( "receiptCondition", beanClass );	        
		     pd[4].setDisplayName("Receipt Condition");
	      	pd[4].setPropertyEditorClass
				(receiptConditionEditorClassCache != null ?
	        	receiptConditionEditorClassCache :
	            (receiptConditionEditorClassCache = classForName("COM.elrorio.mailwidgets.beans.propertyeditors.ReceiptConditionEditor"))
	        );
	      
	      	// Set debug mode
	      	pd[5] = new PropertyDescriptor( "debugMode", beanClass );
	      	pd[5].setDisplayName("Debug Mode");
	            
			  
	} catch ( Exception e ) {
     	System.out.println(e);
	}

    return  pd;
    
  }

/*************************************************
* Method descriptors.
*/
  public MethodDescriptor[] getMethodDescriptors() {
    
    MethodDescriptor[] result;
    Method connect;    
    Method sendMail;
    
    try {
      // The exact parameter types are required because the mailbox overloads connect with String,
      // JSConnection and InetAddress arguments; args1 selects connect(String).
      Class[] args1 = { (stringClassCache != null ? stringClassCache : (stringClassCache = classForName("java.lang.String"))) };
      Class[] args2 = { (messageClassCache != null ? messageClassCache : (messageClassCache = classForName("COM.elrorio.mailwidgets.JSMessage"))) };
      connect = (mailboxClassCache != null ? mailboxClassCache : (mailboxClassCache = classForName("COM.elrorio.mailwidgets.JSSMTPMailbox"))).getMethod("connect",args1);
      sendMail = (mailboxClassCache != null ? mailboxClassCache : (mailboxClassCache = classForName("COM.elrorio.mailwidgets.JSSMTPMailbox"))).getMethod("sendMail",args2);

    } catch ( Exception ex ) {
       	// A missing method is a broken bean, so the failure is raised as an Error rather than
       	// returned as a partial descriptor list.
       	throw  new Error("Missing method: " + ex);
    }

    result = new MethodDescriptor[2];
    ParameterDescriptor[] parms;

    parms = new ParameterDescriptor[1];
    parms[0] = new ParameterDescriptor();
    parms[0].setName("message");
    // Descriptor order is sendMail first and connect second; the parameter names shown in a
    // builder come only from these ParameterDescriptors.
    result[0] = new MethodDescriptor(sendMail,parms);

    parms = new ParameterDescriptor[1];
    parms[0] = new ParameterDescriptor();
    parms[0].setName("hostName");
    result[1] = new MethodDescriptor(connect,parms);

    return  result;
    
  }

	
/*************************************************
* Defining event sets.
*/
  public EventSetDescriptor[] getEventSetDescriptors() {
    	try {
    		// Both names must exist on JSMailListener or the constructor throws
    		// IntrospectionException; the mailbox itself only calls updateMailSent, after a
    		// successful send.
    		String methods[] = { "updateMailReceived", "updateMailSent" };
					// The add and remove method names must match mailbox methods that take a
					// JSMailListener, which addJSMailListener and removeJSMailListener do.
					EventSetDescriptor esd1 = new EventSetDescriptor
						(
	        			beanClass,
	        			"JSMail",
	            	(mailListenerClassCache != null ? 
            		mailListenerClassCache : 
            		(mailListenerClassCache = classForName("COM.elrorio.event.JSMailListener"))),	                
	            	methods,
	            	"addJSMailListener",
	            	"removeJSMailListener"
            	);
            esd1.setName("JSMailEvent");
			   esd1.setDisplayName("Mailbox mail events");
            esd1.setExpert(false);
				esd1.setShortDescription("Mailbox mail events");
				EventSetDescriptor[] rv = { esd1 };
				return rv;
      } catch( IntrospectionException e ) {
       	throw  new Error(e.toString());
      }
  }


  
  /**
   * A ClassNotFoundException becomes NoClassDefFoundError; when it happens while the static fields
   * are initialized, loading this BeanInfo class fails.
   */
  static Class classForName(String name) {
    	try {
			return Class.forName(name);
	} catch( ClassNotFoundException e ) {
      	throw  new NoClassDefFoundError(e.getMessage());
	}
  }


}
