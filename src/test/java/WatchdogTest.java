/*
 * Checks that both server starters mail the administrator a "not responsive" notice through the
 * test mail host's SMTP.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WatchdogTest extends ServerDirBase {

  static Properties conf;

  @BeforeAll
  static void readConfiguration() throws Exception {
    conf = useServerDir();
  }

  @Test
  void sendNoticeMailsTheAdministrator() throws Exception {
    // Primary first, then proxy; the content checks below depend on this order of receipt.
    new StartAllServers(conf).sendNotice();
    new StartAllProxyServers(conf).sendNotice();

    MimeMessage[] notices = greenMail.getReceivedMessages();
    // Exactly one notice from each starter.
    assertEquals(2, notices.length);
    for (MimeMessage notice : notices) {
      assertEquals("URGENT: MochaMail Server not responsive", notice.getSubject());
      assertEquals(conf.getProperty("mocha.server.admin"),
          ((InternetAddress) notice.getRecipients(Message.RecipientType.TO)[0]).getAddress());
    }
    assertTrue(((String) notices[0].getContent()).contains("The primary MochaMail Server"));
    assertTrue(((String) notices[1].getContent()).contains("The secondary (proxy) MochaMail Server"));
  }
}
