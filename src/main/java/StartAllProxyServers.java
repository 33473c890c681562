/*
 * Loads settings from mochaserv.conf in the working directory and starts an RMI registry on port
 * 1100. It then binds a broker, an address book server and a properties server under fixed names
 * in that registry. After startup, main checks every five minutes that the bound broker still
 * answers confirm(). The first failed check prints an error and mails one notice to the configured
 * admin, and monitoring then stops. Each service starts in its own try block, so a failure is
 * printed and the later services are still attempted.
 */
import COM.elrorio.mailwidgets.JSMessage;
import COM.elrorio.mailwidgets.JSSMTPMailbox;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;

public class StartAllProxyServers {
  Properties config;
  String workingDir;
  String attDirPath;
  /**
   * Set to true only when mocha.server.debug equals "true", ignoring case; it turns on broker
   * debug output and SMTP debug mode.
   */
  boolean DEBUG=false;
  public JMBroker broker;
  Registry proxyReg;

  public StartAllProxyServers(Properties cfg) {
    this.config = cfg;
    String deb = cfg.getProperty("mocha.server.debug", "false");
    if (deb.equalsIgnoreCase("true"))
    {
        DEBUG=true;
    }

  }

  public void finalize() throws Throwable {
  }

  public void destroyRegistry() {
  }

  public void startObjects() {
    try{
        workingDir = System.getProperty("user.dir");
        // The attachments directory sits beside the working directory, so a working directory of
        // /opt/srv/bin gives /opt/srv/bin/../attachments.
        attDirPath = workingDir + File.separatorChar + ".." + File.separatorChar + "attachments";
    }
    catch(Exception e){
        workingDir="";
        attDirPath = ".." + File.separatorChar + "attachments";
    }

    String rmiHost = System.getProperty("java.rmi.server.hostname", "localhost");

    // Start proxy registry
    try
    {
      System.out.print("Starting up the proxy RMI Registry on '"+rmiHost+"'... ");
      // Port 1100 must match the port passed to the broker and the ":1100" in every bound and
      // looked-up name. A failure here is only printed, and startup continues.
      proxyReg = LocateRegistry.createRegistry(1100);
      System.out.println("success.");
    }
      catch(Exception e)
    {
      System.out.println("ERROR: "+e.toString());
    }


    // Start broker & register it
	
    try{
        // If this constructor throws, broker stays null, and that null is still passed to the
        // address book and properties servers below.
        broker = new JMBroker(config, workingDir, attDirPath, 1100);
        if (DEBUG) broker.debug();
        System.out.print("Starting up the MochaMail Broker ... ");
        Naming.rebind("//"+rmiHost+":1100/JMBroker1", broker);
        System.out.println("success.");
    }
    catch(Exception e){
        System.out.println("ERROR starting Broker: "+e.toString());
    }
    
    //Start Addressbook & Register it
	
    try{
      AddressServer addServer = new AddressServer(workingDir, broker);
      System.out.print("Starting up the Address Book Server ... ");
      Naming.rebind("//"+rmiHost+":1100/AddressBook1", addServer);
      System.out.println("success.");
    }
    catch(Exception e){
        System.out.println("ERROR starting Address Book Server: "+e.toString());
    }
    
    //Start Properties Server & register it
    
	try
    {
      PropertiesServerImpl propsServer = new PropertiesServerImpl(workingDir, broker);
      System.out.print("Starting up the Properties Server ... ");
      Naming.rebind("//"+rmiHost+":1100/PropertiesServerImpl1", propsServer);
      System.out.println("success.");
    }
    catch(Exception e){
        System.out.println("ERROR starting Properties Server: "+e.toString());
    }
  }
  
  
  void sendNotice()
  {
        // Send a warning
        
        String smtpHost = config.getProperty("mocha.server.smtphost", "localhost");
        
        // Connection and send errors are printed. After a failed connect the message is still
        // built, but sendMail sends nothing.
        JSSMTPMailbox smtpMbox = new JSSMTPMailbox();
        
        try
        {
            smtpMbox.connect(smtpHost);
            smtpMbox.setDebugMode(DEBUG);
        }
        catch(Exception e){ System.out.println("ERROR: "+e.toString()); }
        JSMessage message = new JSMessage();
        // With no mocha.server.admin setting, a local default address is used; the same address
        // serves as both recipient and sender.
        String toAddress = config.getProperty("mocha.server.admin", "root@localhost");
        message.setToAddress(toAddress);
        message.setFromAddress(toAddress);
        message.setSubject("URGENT: MochaMail Server not responsive");
    
        String rmiHost = System.getProperty("java.rmi.server.hostname", "localhost");
        String body =
"The secondary (proxy) MochaMail Server on host '"+rmiHost+"' is not responding. " +
"This may be because the server is exceptionally busy, or because a system error has " +
"occurred. You should test the MochaMail system on this host to verify that it " +
"is still operating. This is the only notice that you will receive.";
        
        message.setMessageText(body);
        
        try
        {
            smtpMbox.sendMail(message);
        }
        catch(Exception e){ System.out.println("ERROR: "+e.toString()); }
        finally
        {
            try
            {
                smtpMbox.disconnect();
            }
            catch(Exception e){}
        }
  }
  
  
  public static void main(String[] args) {
    boolean DEBUG = false;

    // The security manager is installed before any registry lookup or binding is done.
    System.setSecurityManager(new RMISecurityManager());
    
    // First load configuration file (mochaserv.conf)
    
    String workingDir;
    try{
        workingDir = System.getProperty("user.dir");
    }
    catch(Exception e){
        workingDir="";
    }
    String configFileName = workingDir+File.separatorChar+"mochaserv.conf";

    Properties configProps = new Properties();

    // A missing or unreadable config file is ignored, which leaves configProps empty so every
    // getProperty call falls back to its default value.
    try{
        File configFile = new File(configFileName);
        FileInputStream fin = new FileInputStream(configFile);
        try{
            configProps.load(fin);
        }
        finally{
            fin.close();
        }
    }
    catch(Exception e){
    }

    StartAllProxyServers starter = new StartAllProxyServers(configProps);
    
    starter.startObjects();

    System.out.println("--");
    
    // sleep is a static method, so this call pauses the thread that runs main.
    Thread t = Thread.currentThread();
    boolean failed=false;
    
    // Checks the broker every 300000 ms (5 minutes). An exception, a bound object that is not a
    // BrokerServer or confirm() returning false ends the loop.
    while(failed==false)
    {
        // The outer catch prints any exception not handled inside and lets the loop run again.
        try
        {
           try
           {
              // Go to sleep
              t.sleep(300000);
           }
           catch(Exception e){ System.out.println("ERROR: "+e.toString()); }
           
           try
           {
              // Test the registered broker to see if it's alive
              String name = "//localhost:1100/JMBroker1";
		      Remote obj = Naming.lookup(name);
              if (obj instanceof BrokerServer)
              {
                    BrokerServer bs = (BrokerServer)obj;
                    if (bs.confirm())
                    {
                       failed = false; // already reset it but just in case
                    }
                    else
                    {
                       failed=true;
                    }
              }
              else
              {
                    // Not a broker; treat as a failure
                    failed=true;
              }
           }
           catch(Exception e)
           {
                // Lookup or confirm failed
                failed=true; // Set flag so that we exit the while loop
           }
           
           if (failed==true)
           {
              // Notify Admin and stop monitoring
              System.out.println("--");
              System.out.println("======>PROXY REGISTRY ERROR, SERVER MUST BE RESTARTED<======");
              System.out.println("--");

              // The loop condition is now false, so this notice is sent only once and main then
              // returns.
              starter.sendNotice();
           }
        }
        catch(Exception e){System.out.println("ERROR: "+e.toString());}
    }
  }
}
