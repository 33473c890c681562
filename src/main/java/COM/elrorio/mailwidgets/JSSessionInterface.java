package COM.elrorio.mailwidgets;

import java.io.IOException;
import java.io.InputStream;

/**
 * The line-oriented session with a mail server that the POP3 and IMAP4 sessions share.
 */
public interface JSSessionInterface {

  /**
   * The POP3 and IMAP4 sessions both speak through these calls; SMTP uses JSSMTPSessionInterface
   * instead.
   */
  public int connect(String hostName) throws IOException;

  public int disconnect() throws IOException;

  public int sendServerLine(String line);

  /**
   * @return the next line from the server, or null when the connection failed
   */
  public String readServerLine();

  public String retrieveToken(String string, String token, int tokenNumber);

  public InputStream retrieveInputStream() throws IOException;

  public void setDebugMode(boolean debug);
}
