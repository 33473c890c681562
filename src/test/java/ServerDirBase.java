import COM.elrorio.mailwidgets.JSMessage;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.MailDateFormat;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.Naming;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a server program from a copy of server/ (its working directory, user.dir) against an
 * in-process mail host with the user ann, password secret. The RMI registry a program creates
 * lives as long as the JVM, so later test classes bind into the one the first class made.
 */
abstract class ServerDirBase {

  static final String PASS = "secret";
  /**
   * Today's date in Date-header form, for messages that must carry the current date.
   */
  static final String TODAY = new MailDateFormat().format(new Date());
  static final String DATE = "Tue, 1 Dec 2026 14:30:00 +0000";
  /**
   * Every byte value 0 to 255 once, so an attachment round trip shows any byte that is lost or
   * changed.
   */
  static final byte[] BYTES = new byte[256];

  static {
    for (int i = 0; i < BYTES.length; i++) BYTES[i] = (byte) i;
  }

  /**
   * Static, so one copy of server/ is shared by every test of a class.
   */
  @TempDir static Path top;
  static Path serverDir;
  static String oldUserDir;
  GreenMail greenMail;
  GreenMailUser ann;

  /** Copies server/ below the temp dir, makes it user.dir and reads mochaserv.conf as main does. */
  static Properties useServerDir() throws Exception {
    serverDir = top.resolve("server");
    Path source = Paths.get("server");
    try (Stream<Path> files = Files.walk(source)) {
      // Files.walk gives a directory before its contents, so each folder exists before its files
      // are copied into it.
      for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, serverDir.resolve(source.relativize(f).toString()));
    }
    oldUserDir = System.getProperty("user.dir");
    // Changed for the whole JVM; restoreUserDir puts the old value back after the class.
    System.setProperty("user.dir", serverDir.toString());
    Properties conf = new Properties();
    try (InputStream in = Files.newInputStream(serverDir.resolve("mochaserv.conf"))) {
      conf.load(in);
    }
    return conf;
  }

  @AfterAll
  static void restoreUserDir() {
    System.setProperty("user.dir", oldUserDir);
  }

  /** Each test starts with no user files and no attachments, as the mail host starts empty. */
  @BeforeEach
  void startMailHost() throws Exception {
    // Only users/a is cleared; every user name these tests use starts with "a".
    for (Path dir : new Path[] {serverDir.resolve("users/a"), top.resolve("attachments")}) {
      if (!Files.exists(dir)) continue;
      try (Stream<Path> files = Files.walk(dir)) {
        // Reverse order deletes children before their directory; File.delete on a non-empty
        // directory only returns false.
        files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
      }
    }
    // A new host per test, so each test's mailbox starts empty.
    greenMail = new GreenMail(ServerSetup.SMTP_POP3_IMAP);
    greenMail.start();
    ann = greenMail.setUser("ann@localhost", "ann", PASS);
  }

  @AfterEach
  void stopMailHost() {
    greenMail.stop();
  }

  @SuppressWarnings("unchecked")
  static <T> T lookup(String name) throws Exception {
    return (T) Naming.lookup("//localhost/" + name);
  }

  /** Delivers a message to ann; content is a String (text/plain) or a multipart. */
  void deliver(String subject, String date, Object content) throws Exception {
    MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
    m.setFrom("Bob Brown <bob@example.org>");
    m.setRecipients(Message.RecipientType.TO, "ann@localhost");
    m.setSubject(subject);
    if (content instanceof String) m.setText((String) content);
    else m.setContent((MimeMultipart) content);
    // Date is set after saveChanges, so the message carries exactly the given value.
    m.saveChanges();
    m.setHeader("Date", date);
    ann.deliver(m);
  }

  static String withStatus(String header, String status) {
    // Replaces the second tab field, e.g. "  1\tRead\t..." with "X" gives "  1\tX\t...".
    String[] f = header.split("\t");
    f[1] = status;
    return String.join("\t", f);
  }

  static JSMessage message(String to) {
    JSMessage m = new JSMessage();
    m.setFromAddress("ann@localhost");
    m.setToAddress(to);
    m.setSubject("Hello");
    m.setMessageText("Hi Bob.");
    return m;
  }

  static MimeMultipart alternative(String text, String html) throws Exception {
    MimeBodyPart plain = new MimeBodyPart();
    plain.setText(text);
    MimeBodyPart rich = new MimeBodyPart();
    rich.setContent(html, "text/html");
    return new MimeMultipart("alternative", plain, rich);
  }

  static MimeMultipart withAttachment(String text, String fileName, byte[] data) throws Exception {
    MimeBodyPart body = new MimeBodyPart();
    body.setText(text);
    MimeBodyPart att = new MimeBodyPart();
    att.setContent(data, "application/octet-stream");
    att.setFileName(fileName);
    // Base64 keeps the binary bytes intact in transit.
    att.setHeader("Content-Transfer-Encoding", "base64");
    return new MimeMultipart(body, att);
  }
}
