/*
 * Exercises the broker's login and server-handout calls against servers started once for the class
 * from a prepared server directory. After mail is delivered to the test user, authenticatePop and
 * authenticateImap report counts as strings. getPopServer and getImapServer return names that
 * lookup turns into per-user server objects.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JMBrokerTest extends ServerDirBase {

  static BrokerServer broker;
  static StartAllServers servers;

  @BeforeAll
  static void startObjects() throws Exception {
    servers = new StartAllServers(useServerDir());
    servers.startObjects();
    broker = lookup("JMBroker1");
  }

  @Test
  void authenticatePopCountsAndMakesTheUserDirFromTheDefaults() throws Exception {
    Files.writeString(serverDir.resolve("defaults/addresses.txt"), "Carl\tCole\tcarl@example.net\n");
    Files.writeString(serverDir.resolve("defaults/properties.txt"), "sort=date\n");
    deliver("One", TODAY, "first");
    deliver("Two", TODAY, "second");

    // The reply is the message count as a string. This login also creates the user directory,
    // nested by the name's first two letters (users/a/n/ann), and copies the default address and
    // property files into it.
    assertEquals("2", broker.authenticatePop("ann", PASS));
    Path userDir = serverDir.resolve("users/a/n/ann");
    assertEquals("Carl\tCole\tcarl@example.net\n", Files.readString(userDir.resolve("addresses.txt")));
    assertEquals("sort=date\n", Files.readString(userDir.resolve("properties.txt")));
  }

  @Test
  void makingTheUserDirLeavesNoFileOpen() throws Exception {
    // On Linux each open descriptor of this process appears here as a symbolic link; elsewhere the
    // test is skipped.
    Path fdDir = Paths.get("/proc/self/fd");
    assumeTrue(Files.isDirectory(fdDir));
    assertEquals("0", broker.authenticatePop("ann", PASS));

    // The real path is compared because link targets are fully resolved. An IOException from a
    // descriptor that closes while being read, such as the listing's own, is ignored.
    Path real = serverDir.toRealPath();
    try (DirectoryStream<Path> fds = Files.newDirectoryStream(fdDir)) {
      for (Path fd : fds) {
        try {
          Path file = Files.readSymbolicLink(fd);
          assertFalse(file.startsWith(real.resolve("users")) || file.startsWith(real.resolve("defaults")), file.toString());
        } catch (IOException closed) { }
      }
    }
  }

  @Test
  void getServerCountCountsTheBoundUserServers() throws Exception {
    PopMailServer pop = lookup(broker.getPopServer("ann", PASS));
    // Read from the locally held broker object; the count is 1 while ann's server is bound and 0
    // after unbind.
    assertEquals(1, servers.broker.getServerCount());
    pop.unbind();
    assertEquals(0, servers.broker.getServerCount());
    pop.close();
  }

  @Test
  void authenticateImapGivesTotalAndNew() throws Exception {
    deliver("One", TODAY, "first");
    deliver("Two", TODAY, "second");
    // The reply is total|new. At first both messages are new; after one more delivery the second
    // call gives 3 total with only the latest as new.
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
  void aUserNameWithASeparatorIsRefused() throws Exception {
    greenMail.setUser("aaron", PASS);
    greenMail.setUser("a/aaron", PASS);
    // The mail server knows both users, so only the broker can turn away the name that contains a
    // slash.
    assertEquals("0", broker.authenticatePop("aaron", PASS));
    assertTrue(broker.authenticatePop("a/aaron", PASS).startsWith("ERROR: "));
    assertNull(broker.getPopServer("a/aaron", PASS));
    assertNull(broker.getImapServer("a/aaron", PASS));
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
