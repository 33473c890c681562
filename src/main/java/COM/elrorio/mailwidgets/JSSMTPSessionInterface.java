package COM.elrorio.mailwidgets;

import java.io.IOException;
import java.util.Vector;

/**
 * An SMTP session, the SMTP counterpart of JSPOP3SessionInterface.
 */
public interface JSSMTPSessionInterface {

  /**
   * connect always dials this port; interface fields are implicitly static and final.
   */
  public static final int SMTPport = 25;

  /**
   * Reads the greeting and introduces the client with EHLO, or with HELO when EHLO is refused.
   */
  public int connect(String hostName) throws IOException;

  /**
   * Sends QUIT and closes the connection.
   */
  public int disconnect() throws IOException;

  /**
   * Returns 1 when the line went out with CRLF appended, -1 when writing failed.
   */
  public int sendServerLine(String line);

  /**
   * @return the next line from the server, or null when the connection failed
   */
  public String readServerLine();

  /**
   * Reads a whole reply, following its "NNN-" continuation lines.
   *
   * @return the last line of the reply when it has the expected code, else null
   */
  public String readValidatedServerLine(int expectedReplyCode);

  /**
   * When on, each line sent or read is printed to standard output.
   */
  public void setDebugMode(boolean debug);

  /**
   * Sends the named file's bytes, base64-encoded in lines of 76 characters or as they are.
   */
  public void encodeAttachment(boolean base64, JSMessage message, String fileName) throws IOException;

  /**
   * Sends the data of the message's attachment at the 1-based index, as encodeAttachment does.
   */
  public void encodeAttachmentForward(boolean base64, JSMessage message, int attachmentIndex) throws IOException;

  /**
   * @return the extensions the server named in its EHLO reply
   */
  public Vector retrieveExtendedCommands();

  /**
   * @return true when the server accepted EHLO
   */
  public boolean retrieveESMTPflag();

  /**
   * @return true when the server offers delivery status notifications (DSN)
   */
  public boolean retrieveReceiptFlag();
}
