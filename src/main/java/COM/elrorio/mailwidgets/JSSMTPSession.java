package COM.elrorio.mailwidgets;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Vector;

/**
 *	<P> This class should be used in order to establish an SMTP session.<BR>
 *				  It speaks ESMTP when the server accepts EHLO, and plain SMTP otherwise.<BR>
 *<BR>
 */

public class JSSMTPSession
        implements JSSMTPSessionInterface, Serializable {

  // Variables //

  private transient Socket socket;
  /**
   * The socket and streams are transient; readObject rebuilds them by connecting again.
   */
  private transient DataInputStream streamIn;
  private transient PrintStream streamOut;
  private String line;

  private String hostName;
  private Vector extendedCommands = new Vector();
  private boolean esmtp = false;
  private boolean receipt = false;

  private boolean debug = false;

  // Methods //

  public JSSMTPSession() {}

  /**
   * <P>PURPOSE: Read the persistent object and connect again<BR>
   *<BR>
   */

  private void readObject(ObjectInputStream s)
          throws Exception {
    s.defaultReadObject();

    // A session that never connected has no host and stays unconnected; a failed connect makes
    // deserialization throw.
    if (hostName != null)
      connect(hostName);
  }

  /**
   * <P>PURPOSE: Connect to the SMTP mail server specified and introduce this host<BR>
   *<BR>
   *	PARAMETERS: hostName - SMTP mail host name
   *	RETURNS: 1 on success<BR>
   *	THROWS: 	JSServerCommandException - no greeting, or HELO refused<BR>
   *<BR>
   */

  public int connect(String hostName)
          throws IOException {
    socket = new Socket(hostName, SMTPport);
    streamIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    // ISO-8859-1 writes each char as one byte, matching the one-char-per-byte message data.
    streamOut = new PrintStream(socket.getOutputStream(), false, "ISO-8859-1");

    if (readValidatedServerLine(220) == null)
      throw new JSServerCommandException(line);

    String localHost = InetAddress.getLocalHost().getHostName();
    // Reset before EHLO so a reconnect keeps nothing from the previous server's reply.
    extendedCommands = new Vector();
    receipt = false;

    sendServerLine("EHLO " + localHost);
    Vector reply = new Vector();
    // A refused EHLO reply has already been read whole, so HELO starts on a fresh reply.
    esmtp = (readReply(250, reply) != null);
    if (esmtp) {
      // The first line greets the client; each line after it names one extension.
      for (int i = 1; i < reply.size(); i++) {
        // Drops the four-char "250-" or "250 " prefix: "250-DSN" yields "DSN".
        String extension = ((String) reply.elementAt(i)).substring(4).trim();
        extendedCommands.addElement(extension);
        if (extension.toUpperCase().equals("DSN") || extension.toUpperCase().startsWith("DSN "))
          receipt = true;
      }
    } else {
      sendServerLine("HELO " + localHost);
      if (readValidatedServerLine(250) == null)
        throw new JSServerCommandException(line);
    }

    // Set only after a successful greeting, so readObject reconnects to a host that worked.
    this.hostName = hostName;
    return 1;
  }

  /**
   * <P>PURPOSE: Say QUIT and close the connection<BR>
   *<BR>
   */

  public int disconnect()
          throws IOException {
    sendServerLine("QUIT");
    // The QUIT reply is read, but its code is not checked.
    readServerLine();
    socket.close();
    return 1;
  }

  /**
   * <P>PURPOSE: Send a line to the SMTP server<BR>
   *<BR>
   *	RETURNS: 1, or -1 when the line could not be sent
   *<BR>
   */

  public int sendServerLine(String line) {
    try {
      if (debug) System.out.println(line);

      // SMTP ends lines with CRLF, whatever the local line separator.
      streamOut.print(line + "\r\n");
      streamOut.flush();
    } catch (Exception e) {
      System.out.println(e);
      return -1;
    }

    return 1;
  }

  /**
   * <P>PURPOSE: Read one line from the SMTP server<BR>
   *<BR>
   *	RETURNS: the line, or null for a connection error
   *<BR>
   */

  public String readServerLine() {
    try {
      line = streamIn.readLine();

      if (debug) System.out.println(line);
    } catch (Exception e) {
      System.out.println(e);
      return null;
    }

    return line;
  }

  public String readValidatedServerLine(int expectedReplyCode) {
    return readReply(expectedReplyCode, new Vector());
  }

  // Reads the lines of one reply into lines; returns the last one when it has the expected code
  private String readReply(int expectedReplyCode, Vector lines) {
    String last;
    // "250-SIZE" continues the reply; "250 OK", or a line of three chars or fewer, ends it.
    do {
      last = readServerLine();
      if (last == null)
        return null;
      lines.addElement(last);
    } while (last.length() > 3 && last.charAt(3) == '-');

    // Prefix match: expecting 250 accepts "250 OK"; a reply cut off by a lost connection gives
    // null.
    return last.startsWith(String.valueOf(expectedReplyCode)) ? last : null;
  }

  public void encodeAttachment(boolean base64, JSMessage message, String fileName)
          throws IOException {
    sendData(base64, Files.readAllBytes(Paths.get(fileName)));
  }

  public void encodeAttachmentForward(boolean base64, JSMessage message, int attachmentIndex)
          throws IOException {
    // ISO-8859-1 turns each char back into the byte it stands for.
    sendData(base64, message.getAttachmentFileData(attachmentIndex).getBytes(StandardCharsets.ISO_8859_1));
  }

  // Sends data as base64 lines of 76 characters, or line by line as it is, with a second '.'
  // before a line that starts with '.', so the data cannot end early
  private void sendData(boolean base64, byte[] data) {
    if (base64) {
      // Example: 100 bytes encode to 136 chars, sent as lines of 76 and 60.
      String encoded = Base64.getEncoder().encodeToString(data);
      for (int start = 0; start < encoded.length(); start += 76)
        sendServerLine(encoded.substring(start, Math.min(start + 76, encoded.length())));
    } else {
      // Splits on LF or CRLF; sendServerLine puts CRLF back on every line.
      String[] lines = new String(data, StandardCharsets.ISO_8859_1).split("\r?\n", -1);
      for (int i = 0; i < lines.length; i++)
        sendServerLine(lines[i].startsWith(".") ? "." + lines[i] : lines[i]);
    }
  }

  public Vector retrieveExtendedCommands() {
    return extendedCommands;
  }

  public boolean retrieveESMTPflag() {
    return esmtp;
  }

  public boolean retrieveReceiptFlag() {
    return receipt;
  }

  public void setDebugMode(boolean debug) {
    this.debug = debug;
  }
}
