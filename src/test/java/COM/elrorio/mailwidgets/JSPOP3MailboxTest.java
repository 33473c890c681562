package COM.elrorio.mailwidgets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrorio.event.JSMailEvent;
import COM.elrorio.event.JSMailListener;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JSPOP3MailboxTest {

  static final String PLAIN = "From: Bob <bob@localhost>\r\nTo: ann@localhost\r\nSubject: First\r\n"
      + "X-Note: one\r\n two\r\n\r\nHello Ann\r\nSecond line\r\n";

  static final String MIXED = "From: Bob <bob@localhost>\r\nTo: ann@localhost\r\nSubject: Parts\r\n"
      + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"MIX\"\r\n\r\n"
      + "--MIX\r\nContent-Type: multipart/alternative; boundary=\"ALT\"\r\n\r\n"
      + "--ALT\r\nContent-Type: text/plain\r\n\r\nPlain body\r\n"
      + "--ALT\r\nContent-Type: text/html\r\n\r\n<p>Html body</p>\r\n--ALT--\r\n"
      + "--MIX\r\nContent-Type: application/octet-stream; name=\"a.bin\"\r\n"
      + "Content-Transfer-Encoding: base64\r\n\r\nAAEC/w==\r\n"
      + "--MIX\r\nContent-Type: text/plain; name=\"q.txt\"\r\n"
      + "Content-Transfer-Encoding: quoted-printable\r\n\r\ncaf=E9 au =\r\nlait\r\n"
      + "--MIX\r\nContent-Type: application/octet-stream; name=\"u.txt\"\r\n"
      + "Content-Transfer-Encoding: x-uuencode\r\n\r\nbegin 644 u.txt\r\n#:&DA\r\n`\r\nend\r\n"
      + "--MIX--\r\n";

  GreenMail greenMail;
  GreenMailUser ann;
  JSPOP3Mailbox mailbox;

  @BeforeEach
  void startMailHost() throws Exception {
    greenMail = new GreenMail(ServerSetup.POP3);
    greenMail.start();
    ann = greenMail.setUser("ann@localhost", "ann", "secret");
    deliver(PLAIN);
    deliver(MIXED);
    mailbox = new JSPOP3Mailbox(new JSConnection("localhost", "ann", "secret"));
  }

  @AfterEach
  void stopMailHost() {
    greenMail.stop();
  }

  void deliver(String raw) throws Exception {
    ann.deliver(new MimeMessage(Session.getInstance(new Properties()),
        new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1))));
  }

  List<StoredMessage> inbox() throws Exception {
    return greenMail.getManagers().getImapHostManager().getInbox(ann).getMessages();
  }

  @Test
  void logsInAndCounts() throws Exception {
    assertEquals(2, mailbox.retrieveNumberOfMessages());
  }

  @Test
  void givesIdsAndSizes() throws Exception {
    List<StoredMessage> stored = inbox();
    assertArrayEquals(new String[] {"" + stored.get(0).getUid(), "" + stored.get(1).getUid()}, mailbox.retrieveMessageIDs());
    assertArrayEquals(new int[] {stored.get(0).getMimeMessage().getSize(), stored.get(1).getMimeMessage().getSize()},
        mailbox.retrieveMessageSizes());
  }

  @Test
  void givesTheHeaderTableWithLowerCaseKeys() throws Exception {
    Hashtable header = mailbox.retrieveHeader(1);
    assertEquals(4, header.size());
    assertEquals("Bob <bob@localhost>", header.get("from"));
    assertEquals("First", header.get("subject"));
    assertEquals("one two", header.get("x-note"));
  }

  @Test
  void givesTheFullMessageWithDecodedAttachments() throws Exception {
    JSMessage message = mailbox.retrieveMessage(2);
    assertEquals("Parts", message.getHeaderElement("subject"));
    assertEquals("ALT", message.getAltMIMEBoundary());
    assertTrue(message.getMessageText().contains("--ALT\nContent-Type: text/plain\n\nPlain body\n--ALT\n"));
    assertTrue(message.getMessageText().contains("<p>Html body</p>\n--ALT--"));

    assertEquals(3, message.getNumberOfAttachments());
    assertEquals("a.bin", message.getAttachmentFilename(1));
    assertEquals("\u0000\u0001\u0002\u00ff", message.getAttachmentFileData(1));
    assertEquals("application/octet-stream", message.getAttachmentContentType("a.bin"));
    assertEquals("q.txt", message.getAttachmentFilename(2));
    assertEquals("caf\u00e9 au lait\n", message.getAttachmentFileData(2));
    assertEquals("u.txt", message.getAttachmentFilename(3));
    assertEquals("hi!", message.getAttachmentFileData(3));
  }

  @Test
  void givesAPartialMessage() throws Exception {
    assertArrayEquals(new String[] {"Hello Ann"}, mailbox.retrievePartialMessage(1, 1));
  }

  @Test
  void deletesAndUndeletes() throws Exception {
    mailbox.deleteMessage(1);
    mailbox.deleteMessage(2);
    mailbox.undeleteMessage(1);
    mailbox.updateMailbox();

    assertEquals(1, mailbox.retrieveNumberOfMessages());
    assertEquals("First", inbox().get(0).getMimeMessage().getSubject());
  }

  @Test
  void pollingTellsListenersOfNewMail() throws Exception {
    CountDownLatch received = new CountDownLatch(1);
    JSMailEvent[] event = new JSMailEvent[1];
    mailbox.addJSMailListener(new JSMailListener() {
      public void updateMailReceived(JSMailEvent e) { event[0] = e; received.countDown(); }
      public void updateMailSent(JSMailEvent e) {}
    });
    mailbox.setMailPollingInterval(100);
    mailbox.setMailPolling(true);
    deliver(PLAIN);
    try {
      assertTrue(received.await(10, TimeUnit.SECONDS));
    } finally {
      mailbox.setMailPolling(false);
    }
    assertSame(mailbox, event[0].getSource());
    assertEquals(3, mailbox.retrieveNumberOfMessages());
  }

  @Test
  void aWrongPasswordIsRefused() {
    assertThrows(JSServerCommandException.class, () -> new JSPOP3Mailbox(new JSConnection("localhost", "ann", "wrong")));
  }
}
