/*
 * Starts a set of RMI servers from a properties file and watches one of them. main reads
 * mochaserv.conf from the working directory and hands it to a StartAllServers instance.
 * startObjects then creates an RMI registry on port 1099 and binds the broker, address book and
 * properties servers, passing the broker to the other two. main next starts the spell check server
 * and pings the broker every ten minutes. After the first failed ping it prints a warning, mails
 * the administrator once through sendNotice, and leaves the loop.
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
import java.rmi.server.RMISocketFactory;
import java.util.Properties;

public class StartAllServers { 

    /**
     * Set only when mocha.server.debug equals "true" in any letter case; it turns on
     * broker.debug() and the SMTP mailbox debug mode.
     */
    boolean DEBUG = false;
    /**
     * Stays null if the JMBroker constructor throws; the address and properties servers are then
     * built with a null broker.
     */
    public JMBroker broker; 
    String workingDir;

    Properties config;

    public StartAllServers(Properties cfg) {

        this.config = cfg;
        String deb = config.getProperty("mocha.server.debug", "false");
        if (deb.equalsIgnoreCase("true")) { 
            DEBUG = true;
        }
    }

    public void finalize() throws Throwable { }

    /**
     * Holds the registry created on port 1099, which main later reaches through //localhost.
     */
    Registry reg; 

    public void destroyRegistry() {
    }

    /**
     * Derived from user.dir, so a working directory of /opt/mocha/bin gives
     * /opt/mocha/bin/../attachments.
     */
    String attDirPath;

    /**
     *  Starts the RMI registry and binds the broker,
     *  address book and properties servers.
     */
    public void startObjects() { 

        // Initialization, create a few global paths
        try { 
            // Reading a system property can throw when a security manager forbids it; main
            // installs one before calling this. The fallback keeps the attachments path relative.
            workingDir = System.getProperty("user.dir");
            attDirPath = workingDir + File.separatorChar
                        + ".." + File.separatorChar
                        + "attachments";
        } catch (Exception e) { 
            workingDir = "";
            attDirPath = ".." + File.separatorChar
                        + "attachments";
        }

        // Start up the RMI registry 
        try { 

            System.out.print("Starting up the RMI Registry ... ");
            // The factory is installed before createRegistry so that the registry's sockets come
            // from it.
            FixSocketFactory factory = new FixSocketFactory();
            RMISocketFactory.setSocketFactory(factory);
            reg = LocateRegistry.createRegistry(1099);
            System.out.println("success.");

        } catch (Exception e) { 
            System.out.println("ERROR: " + e.toString());
        }

        // Start up the Broker
        try { 
            // Each server is created and bound in its own try block, so one failure is printed and
            // the later servers still start.
            broker = new JMBroker(config, workingDir, attDirPath);
            if (DEBUG) { 
                broker.debug();
            }
            System.out.print("Starting up the MochaMail Broker ... ");
            // rebind replaces any object already bound under this name, and main looks the broker
            // up again by the same name when it pings.
            Naming.rebind("JMBroker1", broker);
            System.out.println("success.");

        } catch (Exception e) { 
            System.out.println("ERROR starting Broker: " + e.toString());
        }

        // Class  -- AddressServer
        try { 

            AddressServer addServer = null;
            addServer = new AddressServer(workingDir, broker);
            System.out.print("Starting up the Address Book Server ... ");
            Naming.rebind("AddressBook1", addServer);
            System.out.println("success.");

        } catch (Exception e) { 

            System.out.println("ERROR starting Address Book Server: "
                    + e.toString());

        }

        // Class  -- PropertiesServerImpl
        try { 

            PropertiesServerImpl propsServer = null;
            // Gets the same working directory and broker as the address book server.
            propsServer = new PropertiesServerImpl(workingDir, broker);
            System.out.print("Starting up the Properties Server ... ");
            Naming.rebind("PropertiesServerImpl1", 
                            propsServer);
            System.out.println("success.");

        } catch (Exception e) { 

            System.out.println("ERROR starting Properties Server: "
                    + e.toString());

        }

    }  // startObjects

   /**
    *  Sends a notice to the administrator that 
    *  the server is no longer responding.
    */
   void sendNotice () { 

       // Falls back to localhost when mocha.server.smtphost is not set.
       String smtpHost = config.getProperty("mocha.server.smtphost",
                                            "localhost");

       // SMTP Server
       JSSMTPMailbox smtpMbox;
       smtpMbox = new JSSMTPMailbox();

       // Connect to the SMTP server
       try { 
           // A failed connect is printed here. sendMail then sends nothing.
           smtpMbox.connect(smtpHost); 
           smtpMbox.setDebugMode(DEBUG);
       } catch (Exception e3) { 
           System.out.println("ERROR: " + e3.toString());
       }

       // Message
       JSMessage message = new JSMessage(); 
       // Falls back to root@localhost; the same address is used as both sender and recipient.
       String toAddress = config.getProperty("mocha.server.admin",
                                              "root@localhost");

       message.setToAddress(toAddress);
       message.setFromAddress(toAddress);
       message.setSubject("URGENT: MochaMail Server not responsive");

       // Names the host in the message from java.rmi.server.hostname, or localhost when that
       // property is not set.
       String rmiHost = System.getProperty("java.rmi.server.hostname",
                                           "localhost");

       String body = "The primary MochaMail Server on host '" + rmiHost
                   + "' "
                   + "is not responding. This may be because the "
                   + "server is exceptionally busy, or because "
                   + "a system error has occurred. You "
                   + "should test the MochaMail system on this host to "
                   + "verify that it is still operating. This is the only "
                   + "notice that you will receive.";

       message.setMessageText(body);

       try { 

           // Send the message
           smtpMbox.sendMail(message);

       } catch (Exception e3) { 
           System.out.println("ERROR: " + e3.toString());
       } finally { 
           // Remove the mailbox
           try { 
               // Runs whether or not sending succeeded; errors raised while disconnecting are
               // ignored.
               smtpMbox.disconnect(); 
           } catch (Exception e4) { }
       }

   }

   public static void main(String[] args) { 

       boolean DEBUG = false;

       // Create and install a security manager
       System.setSecurityManager(new RMISecurityManager());

       // user.dir may be unreadable under the security manager installed just above, which leaves
       // an empty working directory.
       String workingDir = null;
       try { 
           workingDir = System.getProperty("user.dir");
       } catch (Exception e) { 
           workingDir = "";
       }

       // With user.dir /opt/mocha/bin this becomes /opt/mocha/bin/mochaserv.conf; with an empty
       // directory it becomes an absolute path in the file-system root.
       String configFileName = workingDir + File.separatorChar
                               + "mochaserv.conf";

       Properties configProps = new Properties();

       // A missing or unreadable file is ignored, which leaves configProps empty so every later
       // getProperty call returns its default.
       try { 
          File configFile = new File(configFileName);
          FileInputStream fin = new FileInputStream(configFile);
          try { 
              configProps.load(fin);
          } finally { 
              // Closes the stream even when load throws.
              fin.close();
          }
       } catch (Exception e) { }

       // Start up the server objects
       StartAllServers starter = new StartAllServers(configProps);
       // The registry and the bound servers must exist before the watch loop looks up JMBroker1.
       starter.startObjects();

       try { 

           System.out.print("Starting up the Spell Check Server ... ");
           SpellIndex index = new SpellIndex(true);
           // The static index is assigned before the SpellServer is constructed, so the server
           // starts with the dictionary already in place.
           SpellServer.index = index;
           if (!index.indexReady) {
               System.out.print("building dictionary ... ");
               // Builds the dictionary from dict.txt only when the index reports that it is not
               // ready.
               index.build("dict.txt");
           }
           int port = 0;
           new SpellServer(port);

       } catch (Exception e) { 
           System.out.println("ERROR: " + e.toString());
       }

       // Initialize    
       System.out.println("--");
       boolean failed = false;
       // Check the broker every ten minutes until it stops responding
       while (!failed) { 
       try { 

           try { 
               // 600000 ms is ten minutes. The sleep comes before the ping, so the first check
               // happens ten minutes after startup.
               Thread.sleep(600000L);
           } catch (Exception e) { 
               System.out.println("ERROR: " + e.toString());
           }

           // Ping the server
           try { 
               // The URL names no port, so the lookup uses the default registry port 1099, which
               // is the port startObjects created.
               Remote o  = Naming.lookup("//localhost/JMBroker1");
               // Any object bound under this name that is not a BrokerServer counts as a failure,
               // as do a false confirm and any lookup or remote-call exception.
               if (o instanceof BrokerServer) { 
                   BrokerServer bs = (BrokerServer) o;
                   if (bs.confirm()) { 
                       failed = false;
                   } else { 
                       failed = true;
                   }
               } else { 
                   failed = true;
               } 
           } catch (Exception e) { 
               failed = true;
           }

           // Send a notice indicating the problem
           if (failed) { 
               System.out.println("--");
               System.out.println("===>REGISTRY ERROR, SERVER MUST BE RESTARTED<===");
               System.out.println("--");
               starter.sendNotice();
           } 

        } catch (Exception e) { 
            System.out.println("ERROR: " + e.toString());
        }
        } // while
    }

}
