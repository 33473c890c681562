/*
 * Tests the SMTP mailbox widget by sending JSMessage objects through connect, sendMail and
 * disconnect, then parsing what the receiving side got. A GreenMail SMTP host is started and
 * stopped around each test. Tests that need replies GreenMail does not give stop it and put a
 * small hand-written peer on port 25 that records or steers the conversation. sendMail returns 1
 * when a message goes through and throws IOException when the host refuses it.
 */
package COM.elrorio.mailwidgets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import COM.elrorio.event.JSMailEvent;
import COM.elrorio.event.JSMailListener;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JSSMTPMailboxTest {

  GreenMail greenMail;

  @BeforeEach
  void startMailHost() {
    greenMail = new GreenMail(ServerSetup.SMTP);
    greenMail.start();
  }

  @AfterEach
  void stopMailHost() {
    greenMail.stop();
  }

  /**
   * The base message shared by the tests: a sender with a display name, one To address, a subject
   * and a body. Each test changes only what it needs.
   */
  JSMessage message() {
    JSMessage message = new JSMessage();
    message.setFromAddress("Ann Lee <ann@localhost>");
    message.setToAddress("bob@example.org");
    message.setSubject("Quarterly figures");
    message.setMessageText("The figures are attached.");
    return message;
  }

  @Test
  void sendsToCcAndBccWithAttachments() throws Exception {
    byte[] bytes = new byte[256];
    // Fills the array with every byte value 0 to 255. Carried as an ISO-8859-1 string, each
    // character stands for exactly one byte.
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;

    // Only the bcc address gets a host user, so its inbox can be read back; the host still stores
    // a copy for each of the 3 envelope recipients.
    GreenMailUser dave = greenMail.setUser("dave@example.com", "dave", "secret");
    JSMessage message = message();
    message.setHeaderElement("cc", "carl@example.net");
    message.setHeaderElement("bcc", "dave@example.com");
    message.setAttachment("figures.bin", new String(bytes, StandardCharsets.ISO_8859_1));
    message.setAttachment("notes.txt", "Up 3%\r\n");

    JSSMTPMailbox mailbox = new JSSMTPMailbox();
    mailbox.connect("localhost");
    assertEquals(1, mailbox.sendMail(message));
    mailbox.disconnect();

    // GreenMail keeps one copy for each recipient the envelope names.
    assertEquals(3, greenMail.getReceivedMessages().length);
    List<StoredMessage> davesInbox = greenMail.getManagers().getImapHostManager().getInbox(dave).getMessages();
    assertEquals(1, davesInbox.size());
    MimeMessage received = davesInbox.get(0).getMimeMessage();
    // The Bcc header is dropped from the message as sent, even though the bcc address got it
    // through the envelope.
    assertNull(received.getHeader("bcc"));
    assertEquals("bob@example.org", ((InternetAddress) received.getRecipients(Message.RecipientType.TO)[0]).getAddress());
    assertEquals("carl@example.net", ((InternetAddress) received.getRecipients(Message.RecipientType.CC)[0]).getAddress());
    assertEquals("Quarterly figures", received.getSubject());

    // The text is the first part; the attachments follow, last-numbered first.
    Multipart parts = (Multipart) received.getContent();
    assertEquals(3, parts.getCount());
    assertEquals("The figures are attached.", ((String) parts.getBodyPart(0).getContent()).trim());
    MimeBodyPart notes = (MimeBodyPart) parts.getBodyPart(1);
    MimeBodyPart figures = (MimeBodyPart) parts.getBodyPart(2);
    assertEquals("notes.txt", notes.getFileName());
    assertEquals("figures.bin", figures.getFileName());
    assertEquals("base64", notes.getEncoding());
    // With no content settings given, both attachments go out base64, the text one as well.
    assertEquals("base64", figures.getEncoding());
    try (InputStream in = figures.getInputStream()) {
      assertArrayEquals(bytes, in.readAllBytes());
    }
    try (InputStream in = notes.getInputStream()) {
      // Decoding returns all 256 bytes and the attachment's CRLF unchanged.
      assertEquals("Up 3%\r\n", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
    }
  }

  @Test
  void sendingTellsListeners() throws Exception {
    JSSMTPMailbox mailbox = new JSSMTPMailbox();
    JSMailEvent[] sent = new JSMailEvent[1];
    mailbox.addJSMailListener(new JSMailListener() {
      public void updateMailReceived(JSMailEvent e) {}
      public void updateMailSent(JSMailEvent e) { sent[0] = e; }
    });
    mailbox.connect("localhost");
    mailbox.sendMail(message());
    mailbox.disconnect();
    // The check runs right after disconnect with no waiting, so the sent event must be delivered
    // before sendMail returns.
    assertSame(mailbox, sent[0].getSource());
  }

  @Test
  void aRefusedSenderGivesAnIOException() throws Exception {
    JSMessage message = message();
    // A sender address with no domain is expected to be refused, which sendMail reports as an
    // IOException; the host stores nothing.
    message.setFromAddress("nobody");
    JSSMTPMailbox mailbox = new JSSMTPMailbox();
    mailbox.connect("localhost");
    assertThrows(IOException.class, () -> mailbox.sendMail(message));
    mailbox.disconnect();
    assertEquals(0, greenMail.getReceivedMessages().length);
  }

  JSSMTPMailbox connected() throws IOException {
    JSSMTPMailbox mailbox = new JSSMTPMailbox();
    mailbox.connect("localhost");
    return mailbox;
  }

  @Test
  void sendsTextLinesThatStartWithADot() throws Exception {
    JSMessage message = message();
    // The lone dot and the dot-led line must be dot-stuffed in DATA, or the lone dot would end the
    // message early. They arrive unchanged in the body.
    message.setMessageText("Totals:\r\n.\r\n.5 up\r\nEnd");
    message.setAttachment("notes.txt", "Notes\r\n.\r\n.5 down");
    // Sending this attachment as 7bit text puts its dot lines raw into DATA too, so they need the
    // same stuffing.
    message.setAttachmentContent("notes.txt", "text/plain", "7bit");
    JSSMTPMailbox mailbox = connected();
    assertEquals(1, mailbox.sendMail(message));
    mailbox.disconnect();
    Multipart parts = (Multipart) greenMail.getReceivedMessages()[0].getContent();
    assertEquals("Totals:\r\n.\r\n.5 up\r\nEnd", ((String) parts.getBodyPart(0).getContent()).trim());
    assertEquals("Notes\r\n.\r\n.5 down", ((String) parts.getBodyPart(1).getContent()).trim());
  }

  @Test
  void aMissingAttachmentFileFailsTheSend() throws Exception {
    JSMessage message = message();
    // An attachment with empty data, named by a path that does not exist, makes the send fail.
    message.setAttachment("/nonexistent/figures.bin", "");
    JSSMTPMailbox mailbox = connected();
    assertThrows(IOException.class, () -> mailbox.sendMail(message));
    // The same connection then sends a fresh message, so the failed send left it usable, and only
    // that one message is stored.
    assertEquals(1, mailbox.sendMail(message()));
    mailbox.disconnect();
    assertEquals(1, greenMail.getReceivedMessages().length);
  }

  @Test
  void aMessageRefusedAfterItsDataIsNotSent() throws Exception {
    greenMail.stop();
    // The first DATA is accepted but the peer refuses the end of every message, so both sends fail
    // and no sent event fires.
    assertEquals(List.of("refused", "refused"), sendsTo("354 go on", "554 rejected"));
  }

  @Test
  void aRefusedDataCommandDoesNotBlockTheNextSend() throws Exception {
    greenMail.stop();
    // The first DATA is refused, so the first send fails. The second succeeds only if the client
    // closes the open transaction, since the peer answers a nested MAIL with 503. The sent event
    // comes before sendMail returns.
    assertEquals(List.of("refused", "told", "sent"), sendsTo("554 no valid recipients", "250 OK"));
  }

  // Sends two messages on one mailbox to a peer on port 25 that answers the first DATA and the end
  // of each message as given; like common hosts it refuses MAIL inside an open transaction.
  // Returns what each send gave, and "told" for each sent event.
  List<String> sendsTo(String firstDataReply, String endReply) throws Exception {
    List<String> results = new ArrayList<>();
    // Port 25 is free here because each caller stops the host first.
    try (ServerSocket server = new ServerSocket(25)) {
      Thread peer = new Thread(() -> {
        try (Socket socket = server.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
          PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
          // open tracks a MAIL transaction, data marks message-body lines, and first marks the
          // first DATA command.
          boolean open = false, data = false, first = true;
          out.print("220 peer\r\n");
          out.flush();
          for (String line; (line = in.readLine()) != null; out.flush()) {
            // Body lines get no reply. The closing dot ends the transaction and gets the given end
            // reply.
            if (data) { if (line.equals(".")) { data = false; open = false; out.print(endReply + "\r\n"); } }
            else if (line.startsWith("MAIL")) { out.print(open ? "503 nested MAIL command\r\n" : "250 OK\r\n"); open = true; }
            else if (line.equals("DATA")) { data = !first || firstDataReply.startsWith("354"); out.print((first ? firstDataReply : "354 go on") + "\r\n"); first = false; }
            else if (line.equals("RSET")) { open = false; out.print("250 OK\r\n"); }
            else if (line.equals("QUIT")) { out.print("221 bye\r\n"); out.flush(); return; }
            else out.print("250 OK\r\n");
          }
        } catch (IOException e) {
        }
      });
      peer.start();
      JSSMTPMailbox mailbox = new JSSMTPMailbox();
      mailbox.addJSMailListener(new JSMailListener() {
        public void updateMailReceived(JSMailEvent e) {}
        public void updateMailSent(JSMailEvent e) { results.add("told"); }
      });
      mailbox.connect("localhost");
      for (int i = 0; i < 2; i++) {
        try {
          mailbox.sendMail(message());
          results.add("sent");
        } catch (IOException e) {
          results.add("refused");
        }
      }
      mailbox.disconnect();
      // A bounded wait for the peer to read QUIT and finish.
      peer.join(5000);
    }
    return results;
  }

  @Test
  void sendsDsnParametersOnlyWhenTheServerOffersDsn() throws Exception {
    // GreenMail's EHLO reply names no DSN, so a small peer stands in for the mail host here.
    greenMail.stop();
    // With DSN offered, the envelope carries RET and NOTIFY parameters set by the receipt
    // condition 10 and type 1 used below. Without DSN they are left out. The display name is
    // stripped from the MAIL address in both cases.
    assertEquals(List.of("MAIL FROM: <ann@localhost> RET=HDRS", "RCPT TO: <bob@example.org> NOTIFY=DELAY,SUCCESS"),
        envelopeSentTo(true));
    assertEquals(List.of("MAIL FROM: <ann@localhost>", "RCPT TO: <bob@example.org>"), envelopeSentTo(false));
  }

  // Sends a message to a peer on port 25 that offers DSN or not; returns its MAIL and RCPT lines
  List<String> envelopeSentTo(boolean dsn) throws Exception {
    List<String> envelope = new ArrayList<>();
    try (ServerSocket server = new ServerSocket(25)) {
      Thread peer = new Thread(() -> {
        try (Socket socket = server.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
          PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
          out.print("220 peer\r\n");
          out.flush();
          for (String line; (line = in.readLine()) != null; ) {
            // A multi-line EHLO reply: 250- lines continue it and the 250 line ends it. DSN is
            // listed only when asked for.
            if (line.startsWith("EHLO")) out.print(dsn ? "250-peer\r\n250-DSN\r\n250 SIZE\r\n" : "250-peer\r\n250 SIZE\r\n");
            else if (line.equals("DATA")) out.print("354 go on\r\n");
            else if (line.equals("QUIT")) { out.print("221 bye\r\n"); out.flush(); return; }
            else if (line.startsWith("MAIL") || line.startsWith("RCPT") || line.equals("NOOP") || line.equals(".")) {
              // NOOP and the closing dot are answered but not recorded, so the list holds only
              // MAIL and RCPT lines. Body lines get no reply.
              if (!line.equals("NOOP") && !line.equals(".")) envelope.add(line);
              out.print("250 OK\r\n");
            }
            out.flush();
          }
        } catch (IOException e) {
        }
      });
      peer.start();
      JSSMTPMailbox mailbox = new JSSMTPMailbox();
      mailbox.setReceiptCondition(10);
      mailbox.setReceiptType(1);
      mailbox.connect("localhost");
      mailbox.sendMail(message());
      mailbox.disconnect();
      peer.join(5000);
    }
    return envelope;
  }
}
