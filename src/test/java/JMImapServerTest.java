/*
 * Drives a per-user IMAP server object from the broker against messages delivered into ann's
 * mailbox. It checks folder selection, header lines, bodies, attachment files on disk, folder
 * management, flags and sending. imapServer authenticates before asking for the server and leaves
 * INBOX selected. Header lines are tab-separated fields (number, status, sender, subject, size,
 * date, message id), which field picks apart. flagged reads a flag straight from the mail server's
 * inbox to confirm what reached it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JMImapServerTest extends ServerDirBase {

  static BrokerServer broker;

  @BeforeAll
  static void startObjects() throws Exception {
    new StartAllServers(useServerDir()).startObjects();
    broker = lookup("JMBroker1");
  }

  ImapMailServer imapServer() throws Exception {
    broker.authenticateImap("ann", PASS);
    ImapMailServer imap = lookup(broker.getImapServer("ann", PASS));
    // select returns 0 on success, so each test starts with INBOX selected.
    assertEquals(0, imap.select("INBOX"));
    return imap;
  }

  boolean flagged(int msgNum, Flags.Flag flag) throws Exception {
    // msgNum is 1-based like the server calls, hence the index msgNum - 1 into the mail server's
    // list.
    return greenMail.getManagers().getImapHostManager().getInbox(ann).getMessages().get(msgNum - 1).isSet(flag);
  }

  static String field(String header, int i) {
    // For "  1\tUnread\tBob Brown\tLunch\t..." index 1 gives Unread and index 3 gives Lunch.
    return header.split("\t")[i];
  }

  @Test
  void readsCountsHeadersAndIds() throws Exception {
    deliver("Lunch", DATE, "See you at noon.");
    deliver("Figures", DATE, "Attached.");
    ImapMailServer imap = imapServer();
    // The third message arrives while Draft is selected, so reselecting INBOX brings it into the
    // counts; of the three, only it counts as new.
    imap.select("Draft");
    deliver("Later", DATE, "Arrived later.");
    imap.select("INBOX");

    assertEquals(3, imap.getNumberOfMessages(PASS));
    assertEquals(1, imap.getNumberOfNewMessages(PASS));
    String[] ids = imap.retrieveMessageIDs(PASS);
    // The number is right-aligned in three places and the size in kilobytes is padded to seven,
    // followed by the date and the message id.
    assertEquals("  1\tUnread\tBob Brown\tLunch\t     1k\t12/01/26  2:30 PM\t" + ids[0], imap.getHeader(PASS, 1));
    assertTrue(imap.verifyMessage(PASS, 2, ids[1]));
    // verifyMessage needs the id to belong to that number, so message 1 paired with message 2's id
    // is rejected.
    assertFalse(imap.verifyMessage(PASS, 1, ids[1]));
  }

  @Test
  void getMessageGivesTheBodiesAndAttachments() throws Exception {
    deliver("Lunch", DATE, "See you at noon.");
    deliver("Styled", DATE, alternative("Plain version", "<p>HTML version</p>"));
    deliver("Figures", DATE, withAttachment("Figures attached.", "figures.bin", BYTES));
    ImapMailServer imap = imapServer();
    String[] ids = imap.retrieveMessageIDs(PASS);
    // The two int hash codes are added before any string joining. The directory is therefore their
    // numeric sum (wrapping on overflow), then "-" and the message id.
    String dir = ("ann".hashCode() + PASS.hashCode()) + "-" + ids[2];
    Path file = top.resolve("attachments").resolve(dir).resolve("figures.bin");

    assertEquals("See you at noon.", imap.getMessage(PASS, 1, ids[0], false).getBody().trim());
    JMessage styled = imap.getMessage(PASS, 2, ids[1], false);
    assertEquals("Plain version", styled.getBody().trim());
    assertEquals("<p>HTML version</p>", styled.getHtmlBody().trim());
    JMessage figures = imap.getMessage(PASS, 3, ids[2], false);
    assertEquals("Figures attached.", figures.getBody().trim());
    assertEquals("figures.bin", figures.getAttNames()[0]);
    assertEquals(256, figures.getAttSizes()[0]);
    assertEquals("attachments/" + dir + "/figures.bin", figures.getAttUrls()[0]);
    // With the write flag false the attachment is only listed with its URL; passing true writes
    // the file under top.
    assertFalse(Files.exists(file));
    imap.getMessage(PASS, 3, ids[2], true);
    assertArrayEquals(BYTES, Files.readAllBytes(file));

    // Results come back in the order of the numbers given, here messages 2 and 3.
    JMessage[] all = imap.getMessages(PASS, new int[] {2, 3}, false);
    assertEquals("<p>HTML version</p>", all[0].getHtmlBody().trim());
    assertEquals(figures.getAttUrls()[0], all[1].getAttUrls()[0]);
  }

  @Test
  void aTooLargeMessageLinksItsTextFiles() throws Exception {
    // 400 lines of 101 characters, 40,400 in all. The body becomes TOO_LARGE, and the plain and
    // HTML parts are written as files linked in place of attachments.
    String text = ("word ".repeat(20) + "\n").repeat(400);
    deliver("Big", DATE, alternative(text, "<p>" + text + "</p>"));
    ImapMailServer imap = imapServer();
    String uidl = imap.retrieveMessageIDs(PASS)[0];
    String dir = "attachments/" + ("ann".hashCode() + PASS.hashCode()) + "-" + uidl;

    JMessage big = imap.getMessage(PASS, 1, uidl, true);
    assertEquals("TOO_LARGE", big.getBody());
    assertArrayEquals(new String[] {dir + "/Message_text.txt", dir + "/Message_html.html"}, big.getAttUrls());
    assertTrue(Files.exists(top.resolve(dir).resolve("Message_text.txt")));
    assertTrue(Files.exists(top.resolve(dir).resolve("Message_html.html")));
    // A later getMessages call without writing reports the same two links.
    assertArrayEquals(big.getAttUrls(), imap.getMessages(PASS, new int[] {1}, false)[0].getAttUrls());
  }

  @Test
  void aForwardedMessageWithoutASubjectIsNamedSo() throws Exception {
    // The inner message has a sender and text but no subject. Its attachment name therefore falls
    // back to (No subject), which is also the file name writeAttachments uses.
    MimeMessage inner = new MimeMessage(Session.getInstance(new Properties()));
    inner.setFrom("Carl <carl@example.org>");
    inner.setText("Inner text.");
    inner.saveChanges();
    MimeBodyPart forwarded = new MimeBodyPart();
    forwarded.setContent(inner, "message/rfc822");
    MimeBodyPart body = new MimeBodyPart();
    body.setText("Forwarding.");
    deliver("Fwd", DATE, new MimeMultipart(body, forwarded));
    ImapMailServer imap = imapServer();
    String uidl = imap.retrieveMessageIDs(PASS)[0];
    Path dir = top.resolve("attachments").resolve(("ann".hashCode() + PASS.hashCode()) + "-" + uidl);

    assertEquals("(No subject)", imap.getMessages(PASS, new int[] {1}, false)[0].getAttNames()[0]);
    assertTrue(imap.writeAttachments(PASS, 1, uidl));
    assertTrue(Files.exists(dir.resolve("(No subject)")));
  }

  @Test
  void writeAttachmentsAndDeleteAttachments() throws Exception {
    deliver("Figures", DATE, withAttachment("Figures attached.", "figures.bin", BYTES));
    ImapMailServer imap = imapServer();
    String uidl = imap.retrieveMessageIDs(PASS)[0];
    Path dir = top.resolve("attachments").resolve(("ann".hashCode() + PASS.hashCode()) + "-" + uidl);

    assertTrue(imap.writeAttachments(PASS, 1, uidl));
    assertArrayEquals(BYTES, Files.readAllBytes(dir.resolve("figures.bin")));
    Path note = Files.createDirectories(top.resolve("keep")).resolve("note.txt");
    Files.writeString(note, "keep me");
    // A path that climbs out of the attachments directory must leave keep/note.txt untouched.
    imap.deleteAttachments(PASS, uidl + "/../../keep");
    assertTrue(Files.exists(note));
    Path other = Files.createDirectories(top.resolve("attachments/999-other")).resolve("note.txt");
    Files.writeString(other, "keep me");
    // Reaching another message's directory inside attachments must not delete it either; only the
    // plain id removes this message's own directory.
    imap.deleteAttachments(PASS, uidl + "/../999-other");
    assertTrue(Files.exists(other));
    imap.deleteAttachments(PASS, uidl);
    assertFalse(Files.exists(dir));
  }

  @Test
  void selectCachesTheHeadersOfAFolder() throws Exception {
    deliver("One", DATE, "first");
    deliver("Two", DATE, "second");
    ImapMailServer imap = imapServer();

    // The INBOX selection in imapServer cached its headers, and getCurrentHeaders returns them in
    // message order.
    String[] cached = imap.getCurrentHeaders(PASS);
    assertEquals(2, cached.length);
    assertEquals("Two", field(cached[1], 3));
    // The folders are checked by substring in the joined list, so their order and any extra
    // folders do not matter.
    String boxes = Arrays.toString(imap.getMailboxes());
    assertTrue(boxes.contains("INBOX") && boxes.contains("Trash") && boxes.contains("Draft"), boxes);
    assertEquals("", imap.getRoot());
  }

  @Test
  void createsCopiesIntoRenamesAndDeletesAFolder() throws Exception {
    deliver("One", DATE, "first");
    ImapMailServer imap = imapServer();

    assertEquals(0, imap.create("Work"));
    // create, select, rename and delete report 0 on success; the copy leaves one message in Work.
    imap.copy(1, "Work");
    assertEquals(0, imap.select("Work"));
    assertEquals(1, imap.getNumberOfMessages(PASS));
    assertEquals(0, imap.rename("Work", "Done"));
    String boxes = Arrays.toString(imap.getMailboxes());
    assertTrue(boxes.contains("Done") && !boxes.contains("Work"), boxes);
    assertEquals(0, imap.delete("Done"));
    assertFalse(Arrays.toString(imap.getMailboxes()).contains("Done"));
  }

  @Test
  void renamesAndDeletesAFolderOtherThanTheSelectedOne() throws Exception {
    deliver("One", DATE, "first");
    ImapMailServer imap = imapServer();
    Path user = serverDir.resolve("users/a/n/ann");
    // Selecting each folder writes its .mbx header file in the user directory. Work is a prefix of
    // Workshop, so the rename must touch only the exact name and leave no Doneshop.mbx.
    imap.create("Work");
    imap.create("Workshop");
    imap.select("Workshop");
    imap.select("Work");
    imap.select("INBOX");

    assertEquals(0, imap.rename("Work", "Done"));
    assertEquals(1, imap.getNumberOfMessages(PASS));
    assertTrue(Files.exists(user.resolve("INBOX.mbx")) && Files.exists(user.resolve("Workshop.mbx")));
    assertTrue(Files.exists(user.resolve("Done.mbx")) && !Files.exists(user.resolve("Doneshop.mbx")));
    assertEquals(0, imap.delete("Done"));
    // Deleting a folder other than the selected INBOX keeps INBOX's one cached header.
    assertEquals(1, imap.getCurrentHeaders(PASS).length);
    assertEquals(1, imap.getNumberOfMessages(PASS));
    assertTrue(Files.exists(user.resolve("INBOX.mbx")) && !Files.exists(user.resolve("Done.mbx")));
    imap.create("Play");
    imap.select("Play");
    // A folder that is itself selected can also be deleted.
    assertEquals(0, imap.delete("Play"));
    assertEquals(0, imap.rename("Workshop", "Shop"));
    assertTrue(Files.exists(user.resolve("Shop.mbx")) && !Files.exists(user.resolve("Workshop.mbx")));
  }

  @Test
  void deletesUndeletesAndSetsTheStatus() throws Exception {
    deliver("One", DATE, "first");
    deliver("Two", DATE, "second");
    deliver("Three", DATE, "third");
    ImapMailServer imap = imapServer();

    imap.setMessageStatus(2, "Read");
    // Field 1 of the second cached line is its status, now Read.
    assertEquals("Read", field(imap.getCurrentHeaders(PASS)[1], 1));
    // Both forms of deleteMessage, with and without a folder, return 1. The messages leave the
    // cached list but stay on the mail server flagged as deleted.
    assertEquals(1, imap.deleteMessage(3, "INBOX"));
    assertEquals(1, imap.deleteMessage(2));
    assertEquals(1, imap.getCurrentHeaders(PASS).length);
    assertTrue(flagged(2, Flags.Flag.DELETED) && flagged(3, Flags.Flag.DELETED));
    // undeleteMessage returns the status the message had, Read, and clears its flag.
    assertEquals("Read", imap.undeleteMessage(2));
    assertFalse(flagged(2, Flags.Flag.DELETED));
  }

  @Test
  void savesADraftAndEmptiesTheTrash() throws Exception {
    ImapMailServer imap = imapServer();
    Hashtable<String, String> headers = new Hashtable<>();
    headers.put("Subject", "Draft reply");
    headers.put("To", "bob@example.org");

    // With the last argument true the message is saved with the Draft status.
    assertEquals(0, imap.saveMessage("Draft", headers, "Not finished.", true));
    assertEquals(0, imap.select("Draft"));
    assertEquals(1, imap.getNumberOfMessages(PASS));
    assertEquals("Draft", field(imap.getCurrentHeaders(PASS)[0], 1));

    assertEquals(0, imap.saveMessage("Trash", headers, "Thrown away.", false));
    // After emptyTrash the Trash folder holds no messages.
    imap.emptyTrash();
    assertEquals(0, imap.select("Trash"));
    assertEquals(0, imap.getNumberOfMessages(PASS));
  }

  @Test
  void saveHeadersDeletesMarkedAndOldReadMessages() throws Exception {
    deliver("Today", TODAY, "read today");
    deliver("Old", "Tue, 1 Dec 2020 14:30:00 +0000", "read long ago");
    deliver("Gone", TODAY, "marked");
    deliver("Upper", TODAY.toUpperCase(), "read today, dated in capitals");
    ImapMailServer imap = imapServer();
    String[] list = imap.getCurrentHeaders(PASS);
    list[0] = withStatus(list[0], "Read");
    list[1] = withStatus(list[1], "Read");
    list[2] = withStatus(list[2], "Deleted");
    list[3] = withStatus(list[3], "Read");

    // With a limit of 30 days, Old (Read, dated 2020) and Gone (Deleted) are dropped. Today and
    // Upper, whose date header is all capitals, are kept and written to INBOX.mbx.
    imap.saveHeaders(PASS, list, "INBOX", 30);
    List<String> mbx = Files.readAllLines(serverDir.resolve("users/a/n/ann/INBOX.mbx"));
    assertEquals(2, mbx.size());
    assertEquals("Today", field(mbx.get(0), 3));
    assertEquals("Upper", field(mbx.get(1), 3));
    assertFalse(flagged(1, Flags.Flag.DELETED) || flagged(4, Flags.Flag.DELETED));
    assertTrue(flagged(2, Flags.Flag.DELETED) && flagged(3, Flags.Flag.DELETED));
  }

  @Test
  void folderHeadersDatesAMessageByItsShortDate() {
    FolderHeaders folder = new FolderHeaders("INBOX", top.toFile());
    folder.setHeaders(new String[] {"  1\tRead\tBob Brown\tOne\t     1k\t12/01/26  2:30 PM\t1"});

    // The short date 12/01/26 is read as month, day and two-digit year, giving 1 December 2026.
    assertEquals("2026-12-01", new SimpleDateFormat("yyyy-MM-dd").format(folder.getDate(1)));
  }

  @Test
  void cleanupFlagsTheMessagesWhenTheUidlMatches() throws Exception {
    deliver("One", DATE, "first");
    deliver("Two", DATE, "second");
    ImapMailServer imap = imapServer();
    String[] ids = imap.retrieveMessageIDs(PASS);

    // The id is checked against message 2, the third argument. ids[0] belongs to message 1, so
    // nothing is flagged; ids[1] matches, so the listed message 1 is flagged.
    imap.cleanup(PASS, new int[] {2}, 2, ids[0]);
    assertFalse(flagged(2, Flags.Flag.DELETED));
    imap.cleanup(PASS, new int[] {1}, 2, ids[1]);
    assertTrue(flagged(1, Flags.Flag.DELETED));
  }

  @Test
  void sendMailSendsOrReportsARefusedRecipient() throws Exception {
    ImapMailServer imap = imapServer();
    // A 5000-character local part makes the SMTP server refuse the recipient, so the result begins
    // with Error: and a 5xx reply code.
    String tooLong = "x".repeat(5000) + "@example.org";

    assertEquals("success", imap.sendMail(message("bob@example.org"), "ann@localhost"));
    assertEquals("success", imap.sendMail(message("bob@example.org"), "ann@localhost", 0, 0));
    assertTrue(imap.sendMail(message(tooLong), "ann@localhost").startsWith("Error: 5"));
    assertTrue(imap.sendMail(message(tooLong), "ann@localhost", 0, 0).startsWith("Error: 5"));
    // Only the two messages to bob reach the server.
    assertEquals(2, greenMail.getReceivedMessages().length);
  }

  @Test
  void closeLogsOutAndSavesTheFolderHeaders() throws Exception {
    deliver("One", DATE, "first");
    ImapMailServer imap = imapServer();
    int threads = broker.getNumThreads();

    // Closing ends one broker thread and writes the INBOX header file.
    imap.close();
    assertEquals(threads - 1, broker.getNumThreads());
    assertTrue(Files.exists(serverDir.resolve("users/a/n/ann/INBOX.mbx")));
  }
}
