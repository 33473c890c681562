import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JMBrokerTest extends ServerDirBase {

  static BrokerServer broker;

  @BeforeAll
  static void startObjects() throws Exception {
    new StartAllServers(useServerDir()).startObjects();
    broker = lookup("JMBroker1");
  }

  @Test
  void authenticatePopCountsAndMakesTheUserDirFromTheDefaults() throws Exception {
    Files.writeString(serverDir.resolve("defaults/addresses.txt"), "Carl\tCole\tcarl@example.net\n");
    Files.writeString(serverDir.resolve("defaults/properties.txt"), "sort=date\n");
    deliver("One", TODAY, "first");
    deliver("Two", TODAY, "second");

    assertEquals("2", broker.authenticatePop("ann", PASS));
    Path userDir = serverDir.resolve("users/a/n/ann");
    assertEquals("Carl\tCole\tcarl@example.net\n", Files.readString(userDir.resolve("addresses.txt")));
    assertEquals("sort=date\n", Files.readString(userDir.resolve("properties.txt")));
  }

  @Test
  void authenticateImapGivesTotalAndNew() throws Exception {
    deliver("One", TODAY, "first");
    deliver("Two", TODAY, "second");
    assertEquals("2|2", broker.authenticateImap("ann", PASS));
    deliver("Three", TODAY, "third");

    assertEquals("3|1", broker.authenticateImap("ann", PASS));
  }

  @Test
  void aWrongPasswordGivesAnError() throws Exception {
    assertTrue(broker.authenticatePop("ann", "wrong").startsWith("ERROR: "));
    assertTrue(broker.authenticateImap("ann", "wrong").startsWith("ERROR: "));
  }

  @Test
  void getPopServerAndGetImapServerBindTheUsersServer() throws Exception {
    deliver("One", TODAY, "first");

    PopMailServer pop = lookup(broker.getPopServer("ann", PASS));
    assertEquals(1, pop.getNumberOfMessages(PASS));
    pop.close();

    ImapMailServer imap = lookup(broker.getImapServer("ann", PASS));
    assertEquals(0, imap.select("INBOX"));
    assertEquals(1, imap.getNumberOfMessages(PASS));
    imap.close();
  }
}
