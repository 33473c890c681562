/*
 * Starts the proxy servers and checks that the broker, POP, address book and properties objects
 * can each be reached by name in the registry on port 1100.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.rmi.Naming;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartAllProxyServersTest extends ServerDirBase {

  @BeforeAll
  static void startObjects() throws Exception {
    new StartAllProxyServers(useServerDir()).startObjects();
  }

  @Test
  void bindsTheServersInTheRegistryOnPort1100() throws Exception {
    deliver("One", TODAY, "first");
    BrokerServer broker = (BrokerServer) Naming.lookup("//localhost:1100/JMBroker1");

    // Expects "1" for ann's valid password; the returned POP server name is then looked up.
    assertEquals("1", broker.authenticatePop("ann", PASS));
    PopMailServer pop = (PopMailServer) Naming.lookup("//localhost:1100/" + broker.getPopServer("ann", PASS));
    assertEquals(1, pop.getNumberOfMessages(PASS));
    pop.close();
    AddressBookServer book = (AddressBookServer) Naming.lookup("//localhost:1100/AddressBook1");
    book.add("ann", "Bob", "Brown", "bob@example.org");
    assertEquals(1, book.getAddresses("ann").length);
    PropertiesServer props = (PropertiesServer) Naming.lookup("//localhost:1100/PropertiesServerImpl1");
    // ann has no user files after the base class clears them, so her properties come back empty.
    assertEquals("", props.getUserProps("ann").props.toString());
  }
}
