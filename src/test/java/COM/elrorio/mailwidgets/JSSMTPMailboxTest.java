package COM.elrorio.mailwidgets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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

  @Test
  void sendsToAndCcWithAnAttachment() throws Exception {
    byte[] bytes = new byte[256];
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;

    JSMessage message = new JSMessage();
    message.setFromAddress("Ann Lee <ann@localhost>");
    message.setToAddress("bob@example.org");
    message.setHeaderElement("cc", "carl@example.net");
    message.setSubject("Quarterly figures");
    message.setMessageText("The figures are attached.");
    message.setAttachment("figures.bin", new String(bytes, StandardCharsets.ISO_8859_1));

    JSSMTPMailbox mailbox = new JSSMTPMailbox();
    mailbox.connect("localhost");
    assertEquals(1, mailbox.sendMail(message));
    mailbox.disconnect();

    // GreenMail keeps one copy for each recipient the envelope names.
    MimeMessage[] copies = greenMail.getReceivedMessages();
    assertEquals(2, copies.length);
    MimeMessage received = copies[0];
    assertEquals("bob@example.org", ((InternetAddress) received.getRecipients(Message.RecipientType.TO)[0]).getAddress());
    assertEquals("carl@example.net", ((InternetAddress) received.getRecipients(Message.RecipientType.CC)[0]).getAddress());
    assertEquals("Quarterly figures", received.getSubject());

    Multipart parts = (Multipart) received.getContent();
    assertEquals(2, parts.getCount());
    assertEquals("The figures are attached.", ((String) parts.getBodyPart(0).getContent()).trim());
    Part attachment = parts.getBodyPart(1);
    assertEquals("figures.bin", attachment.getFileName());
    try (InputStream in = attachment.getInputStream()) {
      assertArrayEquals(bytes, in.readAllBytes());
    }
  }
}
