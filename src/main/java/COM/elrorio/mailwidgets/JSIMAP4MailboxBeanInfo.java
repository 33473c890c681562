/*
 * Describes the JSIMAP4Mailbox bean to JavaBeans introspection: a bean descriptor that names a
 * customizer, two icon sizes, ten properties, six methods with parameter names, and one event set.
 * Classes are looked up by name through classForName and cached in static fields, so each lookup
 * runs only while its field is still null. A failed property lookup is printed and leaves null
 * slots in the returned array, while a missing method or a bad event set throws Error.
 */
package COM.elrorio.mailwidgets;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.ParameterDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;

/**
 * BeanInfo for the JSIMAP4Mailbox Bean.
 */
public class JSIMAP4MailboxBeanInfo extends SimpleBeanInfo {

    /**
     * mailboxClass is declared further down without an initializer, so it is still null here; the
     * class found here is stored in it and stays there for the lookups in getMethodDescriptors.
     */
    private static final Class beanClass =
            (JSIMAP4MailboxBeanInfo.mailboxClass != null) ? JSIMAP4MailboxBeanInfo.mailboxClass : (JSIMAP4MailboxBeanInfo.mailboxClass =
                                                             classForName(
                        "COM.elrorio.mailwidgets.JSIMAP4Mailbox"));
    /**
     * If this class or the bean class cannot be found, the NoClassDefFoundError from classForName
     * escapes class initialization and this BeanInfo cannot be loaded at all.
     */
    private static final Class customizerClass =
            (JSIMAP4MailboxBeanInfo.customizerEditorClass != null) ? JSIMAP4MailboxBeanInfo.customizerEditorClass :
            (JSIMAP4MailboxBeanInfo.customizerEditorClass =
                     classForName(
                             "COM.elrorio.mailwidgets.beans.customizer.JSMailIMAP4Customizer"));

    /**
     * getBeanDescriptor method.
     * Add Customizer to Descriptor
     */
    public BeanDescriptor getBeanDescriptor() {
        // Passing customizerClass lets a builder tool offer that customizer for editing the bean.
        BeanDescriptor descriptor = new BeanDescriptor(beanClass, customizerClass);
        descriptor.setName("JSMailWidgets (IMAP4)");
        descriptor.setDisplayName("MailWidgets (IMAP4)");
        descriptor.setExpert(false);
        descriptor.setShortDescription("MailWidgets (IMAP4) - Incoming Mailbox");
        return descriptor;
    }

    /**
     * getIcon method.
     * 16 X 16 and 32 X 32 color icons are supplied.
     */
    public Image getIcon(int kind) {
        // loadImage looks up the GIF as a resource next to this class and returns null if it is
        // absent.
        if (kind == BeanInfo.ICON_COLOR_16x16) {
            Image img = loadImage("mailwidgets16.gif");
            return img;
        }

        if (kind == BeanInfo.ICON_COLOR_32x32) {
            Image img = loadImage("mailwidgets32.gif");
            return img;
        }

        // Monochrome icon kinds fall through to here; null tells the tool that no icon exists for
        // that kind.
        return null;
    }


    /**
     * getPropertyDescriptors method.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        // The array always has ten slots. If one descriptor throws, for example because no
        // matching getter or setter exists, the catch prints the exception, and that slot and
        // every later one stay null. If "mailboxName" fails at index 6, indexes 6 to 9 come back
        // null.
        PropertyDescriptor[] pd = new PropertyDescriptor[10];

        try {
            // PropertyDescriptor(name, class) looks for isConnected or getConnected together with
            // setConnected on the bean class.
            pd[0] = new PropertyDescriptor("connected", beanClass);
            pd[0].setDisplayName("Connected");

            pd[1] = new PropertyDescriptor("hostName", beanClass);
            pd[1].setDisplayName("Host Name");

            pd[2] = new PropertyDescriptor("userName", beanClass);
            pd[2].setDisplayName("User Name");

            pd[3] = new PropertyDescriptor("password", beanClass);
            pd[3].setDisplayName("User Password");

            pd[4] = new PropertyDescriptor("mailPolling", beanClass);
            pd[4].setDisplayName("Mailbox Polling");

            pd[5] = new PropertyDescriptor("mailPollingInterval", beanClass);
            pd[5].setDisplayName("Polling Interval");

            pd[6] = new PropertyDescriptor("mailboxName", beanClass);
            pd[6].setDisplayName("Mailbox Name");

            pd[7] = new PropertyDescriptor("selected", beanClass);
            pd[7].setDisplayName("Mailbox Selected");

            pd[8] = new PropertyDescriptor("readWriteState", beanClass);
            pd[8].setDisplayName("Mailbox Read Only");

            pd[9] = new PropertyDescriptor("debugMode", beanClass);
            pd[9].setDisplayName("Debug Mode");
        } catch (Exception e) {
            System.out.println(e);
        }

        return pd;
    }

    /**
     * getMethodDescriptors method.
     */
    public MethodDescriptor[] getMethodDescriptors() {
        Method
                updateMailbox,
                retrieveMessage,
                retrieveHeader,
                deleteMessage,
                connect,
                login;


        try {
            // These arrays give the exact parameter types that getMethod matches. stringClass is
            // filled here on first use and reused on later calls.
            Class[] voidpar = {};
            Class[] intpar = {Integer.TYPE};
            Class[] strpar = {(stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))};
            Class[] strstrpar = {(stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))};

            updateMailbox =
                    ((mailboxClass != null) ? mailboxClass : (mailboxClass = classForName("COM.elrorio.mailwidgets.JSIMAP4Mailbox"))).getMethod(
                            "updateMailbox", voidpar);

            retrieveMessage =
                    ((mailboxClass != null) ? mailboxClass : (mailboxClass = classForName("COM.elrorio.mailwidgets.JSIMAP4Mailbox"))).getMethod(
                            "retrieveMessage", intpar);

            retrieveHeader =
                    ((mailboxClass != null) ? mailboxClass : (mailboxClass = classForName("COM.elrorio.mailwidgets.JSIMAP4Mailbox"))).getMethod(
                            "retrieveHeader", intpar);

            deleteMessage =
                    ((mailboxClass != null) ? mailboxClass : (mailboxClass = classForName("COM.elrorio.mailwidgets.JSIMAP4Mailbox"))).getMethod(
                            "deleteMessage", intpar);

            connect =
                    ((mailboxClass != null) ? mailboxClass : (mailboxClass = classForName("COM.elrorio.mailwidgets.JSIMAP4Mailbox"))).getMethod(
                            "connect", strpar);

            login =
                    ((mailboxClass != null) ? mailboxClass : (mailboxClass = classForName("COM.elrorio.mailwidgets.JSIMAP4Mailbox"))).getMethod(
                            "login", strstrpar);

        } catch (Exception x) {
            // Any lookup failure, such as NoSuchMethodException, turns into Error, so
            // introspection stops instead of returning a partial list.
            throw new Error("Missing method: " + x);
        }

        MethodDescriptor[] methods = new MethodDescriptor[6];

        methods[0] = new MethodDescriptor(updateMailbox);
        // retrieveMessage, retrieveHeader and deleteMessage each take one int, and they get one
        // unnamed parameter descriptor.
        ParameterDescriptor[] pars = {new ParameterDescriptor()};
        methods[1] = new MethodDescriptor(retrieveMessage, pars);
        methods[2] = new MethodDescriptor(retrieveHeader, pars);
        methods[3] = new MethodDescriptor(deleteMessage, pars);
        pars[0] = new ParameterDescriptor();
        // Names the single String parameter of connect.
        pars[0].setName("hostName");
        methods[4] = new MethodDescriptor(connect, pars);
        ParameterDescriptor[] params2 = {new ParameterDescriptor(), new ParameterDescriptor()};
        // These names follow the order of strstrpar: the first String is the user name and the
        // second is the password.
        params2[0].setName("userName");
        params2[1].setName("password");
        methods[5] = new MethodDescriptor(login, params2);
        return methods;
    }

    /**
     * getEventSetDescriptors method.
     */
    public EventSetDescriptor[] getEventSetDescriptors() {
        try {
            String[] updates = {"updateMailReceived", "updateMailSent"};
            // Each name in updates must be a method of JSMailListener, and the bean must declare
            // addJSMailListener and removeJSMailListener; otherwise an IntrospectionException is
            // thrown.
            EventSetDescriptor esd1 = new EventSetDescriptor(
                    beanClass,
                    "JSMail",
                    (mailListenerClass != null) ? mailListenerClass : (mailListenerClass =
                                                                               classForName("COM.elrorio.event.JSMailListener")),
                    updates,
                    "addJSMailListener",
                    "removeJSMailListener");
            // Replaces the "JSMail" name given to the constructor.
            esd1.setName("JSMailEvent");

            esd1.setDisplayName("Mailbox mail events");

            esd1.setExpert(false);

            esd1.setShortDescription("Mailbox mail events");


            EventSetDescriptor[] esds = {esd1};

            return esds;
        } catch (IntrospectionException e) {
            // Introspection failure is turned into Error, as it is for missing methods.
            throw new Error(e.toString());
        }

    }

    /** Lazily resolved classes */
    static Class mailboxClass;
    static Class customizerEditorClass;
    /**
     * Stays null until getMethodDescriptors first needs the String parameter type.
     */
    static Class stringClass;
    static Class mailListenerClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the method can be
     * called in field initializers and conditional expressions without a try block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

}
