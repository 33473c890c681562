/*
 * Tests the properties server over RMI: it gives new users the defaults file, saves properties
 * with or without a signature, writes mailbox header files, and keeps a user name that is a path
 * reaching another user's directory away from that user's files. The objects are started and bound
 * once per class. The base class deletes users/a before each test, so ann starts every test with
 * no files.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PropertiesServerImplTest extends ServerDirBase {

  /**
   * Remote stub that all tests share, bound by startObjects and fetched by name from the RMI
   * registry.
   */
  static PropertiesServer props;

  @BeforeAll
  static void startObjects() throws Exception {
    new StartAllServers(useServerDir()).startObjects();
    props = lookup("PropertiesServerImpl1");
    // Written after the servers start; each new user's first getUserProps copies this file, so its
    // text is what the first test expects back.
    Files.writeString(serverDir.resolve("defaults/properties.txt"), "sort=date\n");
  }

  @Test
  void getUserPropsGivesANewUserTheDefaults() throws Exception {
    // A first call for ann creates users/a/n/ann/properties.txt from the defaults; the directory
    // path comes from the name's first two letters.
    JMUserData data = props.getUserProps("ann");

    assertEquals("sort=date\n", data.props.toString());
    assertNull(data.signature);
    assertEquals("sort=date\n", Files.readString(serverDir.resolve("users/a/n/ann/properties.txt")));
  }

  @Test
  void savePropsWithAndWithoutASignature() throws Exception {
    props.getUserProps("ann");

    props.saveProps("ann", new String[] {"sort=subject", "page=20"}, "-- \nAnn");
    JMUserData data = props.getUserProps("ann");
    assertEquals("sort=subject\npage=20\n", data.props.toString());
    assertEquals("-- \nAnn", data.signature);
    // The two-argument saveProps replaces the properties but, as the assertion after it expects,
    // keeps the signature saved before.
    props.saveProps("ann", new String[] {"sort=size"});
    data = props.getUserProps("ann");
    assertEquals("sort=size\n", data.props.toString());
    assertEquals("-- \nAnn", data.signature);
  }

  @Test
  void aUserNameThatResolvesToAnotherUsersDirectoryReachesNoneOfItsFiles() throws Exception {
    props.getUserProps("ann");
    props.saveProps("ann", new String[] {"sort=subject"}, "-- \nAnn");

    // Reaching ann's files through this name would return her signature; the test expects none,
    // and expects ann's saved values to survive the save below.
    assertNull(props.getUserProps("../users/a/n/ann").signature);
    props.saveProps("../users/a/n/ann", new String[] {"sort=size"}, "-- \nBob");
    JMUserData data = props.getUserProps("ann");
    assertEquals("sort=subject\n", data.props.toString());
    assertEquals("-- \nAnn", data.signature);

    // aaron's files go under users/a/a/aaron, the directory the name "a/aaron" is tested against
    // next.
    props.getUserProps("aaron");
    props.saveProps("aaron", new String[] {"sort=subject"}, "-- \nAaron");
    assertNull(props.getUserProps("a/aaron").signature);
    props.saveProps("a/aaron", new String[] {"sort=size"}, "-- \nBob");
    props.saveHeaders("a/aaron", new String[] {"x"}, "Inbox");
    data = props.getUserProps("aaron");
    assertEquals("sort=subject\n", data.props.toString());
    assertEquals("-- \nAaron", data.signature);
    // saveHeaders under the path-like name must not create aaron's mailbox file.
    assertFalse(Files.exists(serverDir.resolve("users/a/a/aaron/Inbox.mbx")));
  }

  @Test
  void saveHeadersWritesTheMailboxFile() throws Exception {
    props.getUserProps("ann");
    // Tab-separated header fields; saveHeaders is expected to write each string as one line of
    // <mailbox>.mbx.
    String header = "  1\tRead\tBob Brown\tLunch\t     1k\t12/01/26  2:30 PM\t1";

    props.saveHeaders("ann", new String[] {header}, "Inbox");
    Path mbx = serverDir.resolve("users/a/n/ann/Inbox.mbx");
    assertEquals(List.of(header), Files.readAllLines(mbx));
  }
}
