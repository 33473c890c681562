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

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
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
  void givesIdsAndSizesWhileAMessageIsMarkedDeleted() throws Exception {
    List<StoredMessage> stored = inbox();
    mailbox.deleteMessage(1);
    assertArrayEquals(new String[] {null, "" + stored.get(1).getUid()}, mailbox.retrieveMessageIDs());
    assertArrayEquals(new int[] {0, stored.get(1).getMimeMessage().getSize()}, mailbox.retrieveMessageSizes());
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
  void givesTextLinesThatStartWithADot() throws Exception {
    deliver(PLAIN.replace("Second line", ".\r\n.5 up"));
    assertEquals("Hello Ann\n.\n.5 up\n", mailbox.retrieveMessage(3).getMessageText());
    assertArrayEquals(new String[] {"Hello Ann", ".", ".5 up"}, mailbox.retrievePartialMessage(3, 3));
  }

  @Test
  void readsUnquotedBoundaries() throws Exception {
    deliver(MIXED.replace("boundary=\"MIX\"", "boundary=MIX; charset=us-ascii"));
    deliver(MIXED.replace("boundary=\"ALT\"", "boundary=ALT"));
    for (int i = 3; i <= 4; i++) {
      JSMessage message = mailbox.retrieveMessage(i);
      assertEquals("ALT", message.getAltMIMEBoundary());
      assertEquals(3, message.getNumberOfAttachments());
      assertEquals("hi!", message.getAttachmentFileData(3));
    }
  }

  @Test
  void readsPartsThatArriveLate() throws Exception {
    // A peer on the POP3 port stands in for the mail host and sends the rest of the message after a pause.
    greenMail.stop();
    String message = MIXED.replace("\r\n", "\n");
    int split = message.indexOf("Content-Type: text/plain; name");
    try (ServerSocket server = new ServerSocket(110)) {
      Thread peer = new Thread(() -> {
        try (Socket socket = server.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
          PrintStream out = new PrintStream(socket.getOutputStream(), true, "ISO-8859-1");
          out.print("+OK ready\r\n");
          for (String line; (line = in.readLine()) != null; out.flush()) {
            if (line.startsWith("STAT")) out.print("+OK 1 900\r\n");
            else if (line.startsWith("TOP")) out.print("+OK\r\n" + message.substring(0, message.indexOf("\n\n") + 2).replace("\n", "\r\n") + ".\r\n");
            else if (line.startsWith("RETR")) {
              out.print(("+OK\n" + message.substring(0, split)).replace("\n", "\r\n"));
              out.flush();
              Thread.sleep(500);
              out.print((message.substring(split) + ".\n").replace("\n", "\r\n"));
            }
            else if (line.equals("QUIT")) { out.print("+OK bye\r\n"); out.flush(); return; }
            else out.print("+OK\r\n");
          }
        } catch (Exception e) {
        }
      });
      peer.start();
      JSPOP3Mailbox slow = new JSPOP3Mailbox(new JSConnection("localhost", "ann", "secret"));
      JSMessage received = slow.retrieveMessage(1);
      slow.logout();
      peer.join(5000);
      assertEquals(3, received.getNumberOfAttachments());
      assertEquals("hi!", received.getAttachmentFileData(3));
    }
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
  void pollingGoesOnAfterAnErrorReply() throws Exception {
    CountDownLatch received = new CountDownLatch(1);
    mailbox.addJSMailListener(new JSMailListener() {
      public void updateMailReceived(JSMailEvent e) { received.countDown(); }
      public void updateMailSent(JSMailEvent e) {}
    });
    mailbox.setMailPollingInterval(2000);
    mailbox.setMailPolling(true);
    try {
      Thread.sleep(500);
      assertThrows(JSServerCommandException.class, () -> mailbox.deleteMessage(9));
      deliver(PLAIN);
      assertTrue(received.await(10, TimeUnit.SECONDS));
    } finally {
      mailbox.setMailPolling(false);
    }
  }

  @Test
  void undeletesWhilePolling() throws Exception {
    mailbox.setMailPollingInterval(2000);
    mailbox.setMailPolling(true);
    try {
      Thread.sleep(500);
      mailbox.deleteMessage(1);
      Thread.sleep(500);
      assertEquals(1, mailbox.undeleteMessage(1));
    } finally {
      mailbox.setMailPolling(false);
    }
    mailbox.updateMailbox();
    assertEquals(2, mailbox.retrieveNumberOfMessages());
  }

  @Test
  void aSessionIsSerializedWithoutThePassword() throws Exception {
    JSPOP3Session session = new JSPOP3Session(new JSConnection("localhost", "ann", "secret"));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(session);
    }
    session.logout();
    assertEquals(-1, bytes.toString(StandardCharsets.ISO_8859_1).indexOf("secret"));
  }

  @Test
  void aWrongPasswordIsRefused() {
    assertThrows(JSServerCommandException.class, () -> new JSPOP3Mailbox(new JSConnection("localhost", "ann", "wrong")));
  }
}
