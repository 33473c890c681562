/*
 * Drives a per-user POP server object from the broker against messages delivered into ann's
 * mailbox. It covers the header list, message bodies, attachment files, saving headers, cleanup
 * and sending. popServer logs in with authenticatePop before asking getPopServer for the server
 * name and looking it up. Unlike the IMAP server, attachments go under attachments/<message id>
 * with no numeric prefix.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JMPopServerTest extends ServerDirBase {

  static BrokerServer broker;

  @BeforeAll
  static void startObjects() throws Exception {
    new StartAllServers(useServerDir()).startObjects();
    broker = lookup("JMBroker1");
  }

  PopMailServer popServer() throws Exception {
    broker.authenticatePop("ann", PASS);
    return lookup(broker.getPopServer("ann", PASS));
  }

  @Test
  void listsTheMailbox() throws Exception {
    deliver("Lunch", DATE, "See you at noon.");
    deliver("Figures", DATE, "Attached.");
    PopMailServer pop = popServer();

    assertEquals(2, pop.getNumberOfMessages(PASS));
    String[] ids = pop.retrieveMessageIDs(PASS);
    String[] list = pop.getHeaderList(PASS);
    // In the full list the status field is a single space, while getHeader for one message puts
    // NEW! in its place.
    assertEquals("  1\t \tBob Brown\tLunch\t     1k\t12/01/26  2:30 PM\t" + ids[0], list[0]);
    // Listing by number gives the same line for message 2 as the full list does.
    assertArrayEquals(new String[] {list[1]}, pop.getHeaderList(PASS, new int[] {2}));
    assertEquals(withStatus(list[1], "NEW!"), pop.getHeader(PASS, 2));
    assertTrue(pop.verifyMessage(PASS, 2, ids[1]));
    assertFalse(pop.verifyMessage(PASS, 1, ids[1]));
  }

  @Test
  void getMessageGivesTheBodiesAndAttachments() throws Exception {
    deliver("Lunch", DATE, "See you at noon.");
    deliver("Styled", DATE, alternative("Plain version", "<p>HTML version</p>"));
    deliver("Figures", DATE, withAttachment("Figures attached.", "figures.bin", BYTES));
    PopMailServer pop = popServer();
    String[] ids = pop.retrieveMessageIDs(PASS);
    // The attachment file appears under attachments/<message id> only once getMessage is called
    // with true.
    Path file = top.resolve("attachments").resolve(ids[2]).resolve("figures.bin");

    assertEquals("See you at noon.", pop.getMessage(PASS, 1, ids[0], false).getBody().trim());
    JMessage styled = pop.getMessage(PASS, 2, ids[1], false);
    assertEquals("Plain version", styled.getBody().trim());
    assertEquals("<p>HTML version</p>", styled.getHtmlBody().trim());
    JMessage figures = pop.getMessage(PASS, 3, ids[2], false);
    assertEquals("Figures attached.", figures.getBody().trim());
    assertEquals(1, figures.getNumAtts());
    assertEquals("figures.bin", figures.getAttNames()[0]);
    assertEquals(256, figures.getAttSizes()[0]);
    assertEquals("attachments/" + ids[2] + "/figures.bin", figures.getAttUrls()[0]);
    assertFalse(Files.exists(file));
    pop.getMessage(PASS, 3, ids[2], true);
    assertArrayEquals(BYTES, Files.readAllBytes(file));

    JMessage[] all = pop.getMessages(PASS, new int[] {2, 3}, false);
    assertEquals("<p>HTML version</p>", all[0].getHtmlBody().trim());
    assertEquals(figures.getAttUrls()[0], all[1].getAttUrls()[0]);
  }

  @Test
  void writeAttachmentsAndDeleteAttachments() throws Exception {
    deliver("Figures", DATE, withAttachment("Figures attached.", "figures.bin", BYTES));
    PopMailServer pop = popServer();
    String uidl = pop.retrieveMessageIDs(PASS)[0];
    Path dir = top.resolve("attachments").resolve(uidl);

    assertTrue(pop.writeAttachments(PASS, 1, uidl));
    assertArrayEquals(BYTES, Files.readAllBytes(dir.resolve("figures.bin")));
    pop.deleteAttachments(PASS, uidl);
    assertFalse(Files.exists(dir));
  }

  @Test
  void deleteAttachmentsAndSaveHeadersKeepToTheirFolders() throws Exception {
    PopMailServer pop = popServer();
    Path kept = top.resolve("keep").resolve("keep.mbx");
    Files.createDirectories(top.resolve("attachments"));
    Files.createDirectories(kept.getParent());
    Files.writeString(kept, "kept");

    // The attachments directory exists, so ../keep resolves to top/keep, which must survive. A
    // folder name climbing out of the user directory must likewise leave keep.mbx unchanged.
    pop.deleteAttachments(PASS, "../keep");
    assertTrue(Files.exists(kept));
    pop.saveHeaders(PASS, new String[0], "../../../../../keep/keep", -1, "Read", "Deleted");
    assertEquals("kept", Files.readString(kept));
  }

  @Test
  void saveHeadersDeletesMarkedAndOldReadMessagesAndCachesTheRest() throws Exception {
    deliver("Today", TODAY, "read today");
    deliver("Old", "Tue, 1 Dec 2020 14:30:00 +0000", "read long ago");
    deliver("Gone", TODAY, "marked");
    deliver("Upper", TODAY.toUpperCase(), "read today, dated in capitals");
    PopMailServer pop = popServer();
    String[] list = pop.getHeaderList(PASS);
    list[0] = withStatus(list[0], "Read");
    list[1] = withStatus(list[1], "Read");
    list[2] = withStatus(list[2], "Deleted");
    list[3] = withStatus(list[3], "Read");

    // Read and Deleted are the status labels that mark messages. With 30 days, Old (2020) and Gone
    // are removed from the server, and the other two are cached renumbered 1 and 2.
    pop.saveHeaders(PASS, list, "Inbox", 30, "Read", "Deleted");
    assertEquals(2, pop.getNumberOfMessages(PASS));
    String[] cached = pop.getCachedHeaders(PASS);
    assertEquals(2, cached.length);
    assertTrue(cached[0].startsWith("  1\tRead\tBob Brown\tToday\t"));
    assertTrue(cached[1].startsWith("  2\tRead\tBob Brown\tUpper\t"));
    // Field 5 matches, so the date header written in capitals gives the same date.
    assertEquals(cached[0].split("\t")[5], cached[1].split("\t")[5]);
    assertEquals(2, pop.getNumberCachedHeaders(PASS));
    assertArrayEquals(cached, pop.getCachedHeaders(PASS, new int[] {1, 2}));
  }

  @Test
  void cleanupDeletesWhenCloseEndsTheSession() throws Exception {
    deliver("One", DATE, "first");
    deliver("Two", DATE, "second");
    PopMailServer pop = popServer();
    String[] ids = pop.retrieveMessageIDs(PASS);

    // Only the second call's id matches message 2, so only message 1 is marked. The deletion shows
    // after close, when a new login counts one message.
    pop.cleanup(PASS, new int[] {2}, 2, ids[0]);
    pop.cleanup(PASS, new int[] {1}, 2, ids[1]);
    int threads = broker.getNumThreads();
    pop.close();
    // close ends one broker thread.
    assertEquals(threads - 1, broker.getNumThreads());
    assertEquals("1", broker.authenticatePop("ann", PASS));
  }

  @Test
  void sendMailSendsOrReportsARefusedRecipient() throws Exception {
    PopMailServer pop = popServer();
    String tooLong = "x".repeat(5000) + "@example.org";

    assertEquals("success", pop.sendMail(message("bob@example.org"), "ann@localhost"));
    assertEquals("success", pop.sendMail(message("bob@example.org"), "ann@localhost", 0, 0));
    assertTrue(pop.sendMail(message(tooLong), "ann@localhost").startsWith("Error: 5"));
    assertTrue(pop.sendMail(message(tooLong), "ann@localhost", 0, 0).startsWith("Error: 5"));
    assertEquals(2, greenMail.getReceivedMessages().length);
    // Only the two messages to bob arrive, the first with the subject Hello.
    assertEquals("Hello", greenMail.getReceivedMessages()[0].getSubject());
  }
}
