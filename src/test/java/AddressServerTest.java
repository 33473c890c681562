/*
 * Starts the servers once for the whole class and looks up the broker and the address book by
 * their bound names. The tests then drive the book through its remote add, getAddresses and remove
 * calls for one user. Each listed entry is first name, last name and address joined by tabs.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.rmi.RemoteException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AddressServerTest extends ServerDirBase {

  static BrokerServer broker;
  static AddressBookServer book;

  @BeforeAll
  static void startObjects() throws Exception {
    new StartAllServers(useServerDir()).startObjects();
    broker = lookup("JMBroker1");
    book = lookup("AddressBook1");
  }

  @Test
  void addKeepsTheBookSortedAndRemoveTakesOneOut() throws Exception {
    // Logging in through the broker comes before any book call here; the other test makes no such
    // call and expects both of its calls to fail.
    broker.authenticatePop("ann", PASS);

    book.add("ann", "Carl", "Cole", "carl@example.net");
    book.add("ann", "Ann", "Adams", "ann@example.org");
    book.add("ann", "Bob", "Brown", "bob@example.org");
    // The entries went in as Carl, Ann, Bob and come back as Ann, Bob, Carl, so the book keeps
    // them in name order rather than in the order they were added.
    assertArrayEquals(new String[] {"Ann\tAdams\tann@example.org", "Bob\tBrown\tbob@example.org",
        "Carl\tCole\tcarl@example.net"}, book.getAddresses("ann"));
    book.remove("ann", "Bob", "Brown", "bob@example.org");
    assertArrayEquals(new String[] {"Ann\tAdams\tann@example.org", "Carl\tCole\tcarl@example.net"},
        book.getAddresses("ann"));
  }

  @Test
  void addAndRemoveReportAMissingAddressBook() throws Exception {
    assertThrows(RemoteException.class, () -> book.add("ann", "Bob", "Brown", "bob@example.org"));
    assertThrows(RemoteException.class, () -> book.remove("ann", "Bob", "Brown", "bob@example.org"));
  }
}
