/*
 * Tests the IMAP mailbox widget against an in-process GreenMail host that is rebuilt for each
 * test, with one user and two delivered messages. Each test sends commands through JSIMAP4Mailbox
 * and checks either the returned values or, through the host's ImapHostManager, what actually
 * changed on the server. The polling tests register a listener that counts down a latch, wait on
 * that latch from the test thread, and turn polling off in a finally block so it stops even when
 * an assertion fails. One test stops the host and puts a hand-written socket peer on the IMAP port
 * to control the exact order of replies.
 */
package COM.elrorio.mailwidgets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrorio.event.JSMailEvent;
import COM.elrorio.event.JSMailListener;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class JSIMAP4MailboxTest {

  /**
   * Raw CRLF messages. Delivery order makes FIRST message 1 and LUNCH message 2. Their subjects
   * and body words differ, so each search below matches exactly one of them.
   */
  static final String FIRST = "From: Bob <bob@localhost>\r\nTo: ann@localhost\r\nSubject: First\r\n\r\nHello Ann\r\n";
  static final String LUNCH = "From: Carl <carl@localhost>\r\nTo: ann@localhost\r\nSubject: Lunch\r\n\r\nNoodles today\r\n";

  GreenMail greenMail;
  GreenMailUser ann;
  /**
   * Gives direct access to the host's folders, so results are checked on the server itself and not
   * through the mailbox under test.
   */
  ImapHostManager store;
  JSIMAP4Mailbox mailbox;

  @BeforeEach
  void startMailHost() throws Exception {
    // The hand-written peer later binds ServerSetup.PORT_IMAP, so both sit on the same port that
    // the client connects to.
    greenMail = new GreenMail(ServerSetup.IMAP);
    greenMail.start();
    // The login and password given here must match the JSConnection built below, or the mailbox
    // cannot log in.
    ann = greenMail.setUser("ann@localhost", "ann", "secret");
    store = greenMail.getManagers().getImapHostManager();
    deliver(FIRST);
    deliver(LUNCH);
    // Building the mailbox already logs in: the first test reads the AUTHENTICATED state without
    // making any other call first.
    mailbox = new JSIMAP4Mailbox(new JSConnection("localhost", "ann", "secret"));
  }

  @AfterEach
  void stopMailHost() {
    greenMail.stop();
  }

  /**
   * The text is turned into bytes as ISO-8859-1, one byte per character, and handed straight to
   * the store without going through IMAP.
   */
  void deliver(String raw) throws Exception {
    ann.deliver(new MimeMessage(Session.getInstance(new Properties()),
        new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1))));
  }

  @Test
  void logsInAndSelectsTheInbox() throws Exception {
    // The session moves from AUTHENTICATED to SELECTED only once a mailbox is selected.
    assertEquals(JSIMAP4SessionInterface.AUTHENTICATED, mailbox.retrieveSession().retrieveState());
    assertEquals("INBOX", mailbox.select("INBOX", false).getMailboxName());
    assertEquals(JSIMAP4SessionInterface.SELECTED, mailbox.retrieveSession().retrieveState());
  }

  @Test
  @Timeout(20)
  void logsInWhenCapabilitiesComeBeforeTheReply() throws Exception {
    // Stopping the host frees the IMAP port so the server socket below can bind it.
    greenMail.stop();
    try (ServerSocket server = new ServerSocket(ServerSetup.PORT_IMAP)) {
      Thread host = new Thread(() -> {
        try (Socket client = server.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
          OutputStream out = client.getOutputStream();
          out.write("* OK ready\r\n".getBytes(StandardCharsets.ISO_8859_1));
          // The peer takes the tag from the first command, the login. It then sends an untagged
          // CAPABILITY line before the tagged OK, so the session has to skip untagged lines until
          // its own tag arrives.
          String tag = in.readLine().split(" ")[0];
          out.write(("* CAPABILITY IMAP4rev1\r\n" + tag + " OK LOGIN completed\r\n").getBytes(StandardCharsets.ISO_8859_1));
          // Waits for one more command so the socket stays open while the client finishes. Errors
          // in this thread are swallowed and show up as a failed assertion or as the 20-second
          // timeout.
          in.readLine();
        } catch (Exception e) {
        }
      });
      host.start();
      JSIMAP4Session session = new JSIMAP4Session(new JSConnection("localhost", "ann", "secret"));
      assertEquals(JSIMAP4SessionInterface.AUTHENTICATED, session.retrieveState());
      session.disconnect();
    }
  }

  @Test
  void keepsThePasswordOutOfASerializedSession() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(mailbox.retrieveSession());
    }
    // Decoding the stream as ISO-8859-1 keeps every byte, so an ASCII password stored anywhere in
    // the serialized session would show up as plain text.
    assertFalse(bytes.toString(StandardCharsets.ISO_8859_1).contains("secret"));
  }

  @Test
  void countsMessagesAndNewMessages() throws Exception {
    mailbox.select("INBOX", false);
    assertEquals(2, mailbox.retrieveNumberOfMessages());
    // At the first select both delivered messages count as new.
    assertEquals(2, mailbox.retrieveNumberOfNewMessages());

    deliver(LUNCH);
    mailbox.unselect();
    mailbox.select("INBOX", false);
    assertEquals(3, mailbox.retrieveNumberOfMessages());
    // After selecting again, the two messages counted earlier no longer count as new and only the
    // redelivered copy does: 3 messages in all, 1 of them new.
    assertEquals(1, mailbox.retrieveNumberOfNewMessages());
  }

  @Test
  void listsAndSubscribes() throws Exception {
    mailbox.create("Work");
    // Success is reported as 1 here, as it is for rename, delete, copy, specifyFlags and
    // addMessage. list and lsub return the raw untagged reply lines, and LSUB names only the
    // subscribed folder.
    assertEquals(1, mailbox.subscribe("Work"));
    assertEquals(Arrays.asList("* LIST () \".\" \"INBOX\"", "* LIST () \".\" \"Work\""), mailbox.list("", "*"));
    assertEquals(Arrays.asList("* LSUB () \".\" \"Work\""), mailbox.lsub("", "*"));
  }

  @Test
  void createsRenamesAndDeletesAFolder() throws Exception {
    assertEquals("Work", mailbox.create("Work").getMailboxName());
    assertEquals(1, mailbox.rename("Work", "Job"));
    // getFolder returns null for a folder that no longer exists, so the old name is gone and the
    // new one is there.
    assertNull(store.getFolder(ann, "Work"));
    assertEquals("Job", store.getFolder(ann, "Job").getName());
    assertEquals(1, mailbox.delete("Job"));
    assertNull(store.getFolder(ann, "Job"));
  }

  @Test
  void setsAndReadsFlags() throws Exception {
    mailbox.select("INBOX", false);
    // Flag names are given and returned without the IMAP backslash. deleteMessage works by setting
    // the Deleted flag.
    mailbox.specifyFlags(1, "Flagged", true);
    mailbox.deleteMessage(2);
    assertArrayEquals(new String[] {"Flagged"}, mailbox.retrieveFlags(1));
    assertArrayEquals(new String[] {"Deleted"}, mailbox.retrieveFlags(2));
    mailbox.undeleteMessage(2);
    // Once its last flag is cleared, a message gives null rather than an empty array.
    assertNull(mailbox.retrieveFlags(2));
  }

  @Test
  void readingAMessagesFlagsKeepsTheAvailableFlags() throws Exception {
    mailbox.select("INBOX", false);
    String[] available = mailbox.retrieveAvailableFlags();
    mailbox.specifyFlags(1, "Flagged", true);
    assertArrayEquals(new String[] {"Flagged"}, mailbox.retrieveFlags(1));
    // Reading one message's flags must leave the selected mailbox's list of allowed flags
    // unchanged.
    assertArrayEquals(available, mailbox.retrieveAvailableFlags());
  }

  @Test
  void renamingAnUnselectedMailboxCreatesNoFolder() throws Exception {
    // Changing the name of a mailbox that is not selected neither creates that folder on the host
    // nor selects it.
    mailbox.setMailboxName("Work");
    assertNull(store.getFolder(ann, "Work"));
    assertFalse(mailbox.getSelected());
  }

  @Test
  void searchesHeadersAndText() throws Exception {
    mailbox.select("INBOX", false);
    // Searches return message sequence numbers. Subject Lunch matches only message 2, and the word
    // Hello only message 1.
    assertArrayEquals(new int[] {2}, mailbox.searchHeader("Subject", "Lunch"));
    assertArrayEquals(new int[] {1}, mailbox.searchText("Hello"));
  }

  @Test
  void searchesForPhrases() throws Exception {
    mailbox.select("INBOX", false);
    // Values with spaces or angle brackets have to match as whole phrases, each finding exactly
    // one message.
    assertArrayEquals(new int[] {2}, mailbox.searchText("Noodles today"));
    assertArrayEquals(new int[] {1}, mailbox.searchHeader("From", "Bob <bob@localhost>"));
  }

  @Test
  void copiesToAFolder() throws Exception {
    mailbox.select("INBOX", false);
    mailbox.create("Work");
    // The arguments name the range 1 to 2, so both inbox messages land in the new folder.
    assertEquals(1, mailbox.copy(1, 2, "Work"));
    assertEquals(2, store.getFolder(ann, "Work").getMessageCount());
  }

  @Test
  void addsAMessageAndReadsItBack() throws Exception {
    JSMessage draft = new JSMessage();
    draft.setFromAddress("ann@localhost");
    draft.setToAddress("bob@localhost");
    draft.setSubject("Plans");
    draft.setMessageText("See you at noon");
    mailbox.select("INBOX", false);
    // The inbox already holds 2 messages, so the appended draft becomes message 3. Passing true
    // here leads to the Draft flag that is checked below.
    assertEquals(1, mailbox.addMessage("INBOX", draft, true));

    JSMessage read = mailbox.retrieveMessage(3);
    // Header elements are looked up by lower-case name.
    assertEquals("Plans", read.getHeaderElement("subject"));
    assertEquals("bob@localhost", read.getHeaderElement("to"));
    assertTrue(read.getMessageText().startsWith("See you at noon"));
    assertTrue(Arrays.asList(mailbox.retrieveFlags(3)).contains("Draft"));
  }

  @Test
  @Timeout(20)
  void readsAMultipartMessageWithASinglePart() throws Exception {
    // A multipart message with a single part: its message text is that part's body. The timeout
    // catches a hang while reading it.
    deliver("From: Bob <bob@localhost>\r\nTo: ann@localhost\r\nSubject: Note\r\nMIME-Version: 1.0\r\n"
        + "Content-Type: multipart/mixed; boundary=\"part\"\r\n\r\n--part\r\nContent-Type: text/plain\r\n\r\n"
        + "Only part\r\n--part--\r\n");
    mailbox.select("INBOX", false);
    assertEquals("Only part", mailbox.retrieveMessage(3).getMessageText().trim());
    // Reading message 2 after the multipart fetch checks that the session still gives the right
    // answer to the next command.
    assertEquals("Lunch", mailbox.retrieveMessage(2).getHeaderElement("subject"));
  }

  @Test
  void readsMultipartMessagesWhateverTheBoundaryForm() throws Exception {
    // The same two parts are sent under an unquoted boundary and under a quoted boundary followed
    // by another parameter. The unnamed text part becomes the body and the named part the only
    // attachment, numbered from 1.
    String parts = "\r\n\r\n--part\r\nContent-Type: text/plain\r\n\r\nBody text\r\n"
        + "--part\r\nContent-Type: text/plain; name=\"notes.txt\"\r\n\r\nThe notes\r\n--part--\r\n";
    deliver("Subject: Bare\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=part" + parts);
    deliver("Subject: Typed\r\nMIME-Version: 1.0\r\nContent-Type: multipart/related; boundary=\"part\"; type=\"text/plain\"" + parts);
    mailbox.select("INBOX", false);
    for (int i = 3; i <= 4; i++) {
      JSMessage read = mailbox.retrieveMessage(i);
      assertEquals("Body text", read.getMessageText().trim());
      assertEquals(1, read.getNumberOfAttachments());
      assertEquals("notes.txt", read.getAttachmentFilename(1));
    }
  }

  @Test
  void updateMailboxExpunges() throws Exception {
    mailbox.select("INBOX", false);
    mailbox.deleteMessage(1);
    // deleteMessage only marks message 1; updateMailbox expunges it, leaving the LUNCH message as
    // the only one.
    mailbox.updateMailbox();
    assertEquals(1, mailbox.retrieveNumberOfMessages());
    assertEquals("Lunch", store.getInbox(ann).getMessages().get(0).getMimeMessage().getSubject());
  }

  @Test
  void givesTheRoot() throws Exception {
    // The root reported for this host is the empty string.
    assertEquals("", mailbox.getRoot());
  }

  @Test
  void pollingTellsListenersOfNewMail() throws Exception {
    CountDownLatch received = new CountDownLatch(1);
    // A one-slot array lets the listener, which runs on the polling thread, hand its event back to
    // the test thread after the latch opens.
    JSMailEvent[] event = new JSMailEvent[1];
    mailbox.addJSMailListener(new JSMailListener() {
      public void updateMailReceived(JSMailEvent e) { event[0] = e; received.countDown(); }
      public void updateMailSent(JSMailEvent e) {}
    });
    mailbox.select("INBOX", false);
    mailbox.setMailPollingInterval(100);
    mailbox.setMailPolling(true);
    deliver(LUNCH);
    try {
      assertTrue(received.await(10, TimeUnit.SECONDS));
    } finally {
      mailbox.setMailPolling(false);
    }
    assertSame(mailbox, event[0].getSource());
    // The count read after the event includes the message delivered while polling.
    assertEquals(3, mailbox.retrieveNumberOfMessages());
  }

  @Test
  void pollingGoesOnAfterAFailedCommand() throws Exception {
    CountDownLatch received = new CountDownLatch(1);
    mailbox.addJSMailListener(new JSMailListener() {
      public void updateMailReceived(JSMailEvent e) { received.countDown(); }
      public void updateMailSent(JSMailEvent e) {}
    });
    mailbox.select("INBOX", false);
    mailbox.setMailPollingInterval(100);
    mailbox.setMailPolling(true);
    try {
      // Three kinds of failure happen while polling is on: a NO reply, a search string with a line
      // break, and a mailbox name with a line break. The delivery after them must still reach the
      // listener, so none of these failures may stop polling.
      assertThrows(JSServerCommandException.class, () -> mailbox.select("Nowhere", false));
      assertThrows(java.io.IOException.class, () -> mailbox.searchText("two\nlines"));
      assertThrows(IllegalArgumentException.class, () -> mailbox.subscribe("two\nlines"));
      deliver(LUNCH);
      assertTrue(received.await(10, TimeUnit.SECONDS));
    } finally {
      mailbox.setMailPolling(false);
    }
  }

  @Test
  @Timeout(20)
  void setsFlagsWhilePolling() throws Exception {
    mailbox.select("INBOX", false);
    // A 10 interval makes polls interleave with the twenty flag commands. The flag is set when i
    // is even and cleared when it is odd, so it ends cleared at i = 19 and the flags read back
    // null. The timeout catches a hang between polling and commands.
    mailbox.setMailPollingInterval(10);
    mailbox.setMailPolling(true);
    try {
      for (int i = 0; i < 20; i++) {
        assertEquals(1, mailbox.specifyFlags(1, "Flagged", i % 2 == 0));
      }
    } finally {
      mailbox.setMailPolling(false);
    }
    assertNull(mailbox.retrieveFlags(1));
  }
}
