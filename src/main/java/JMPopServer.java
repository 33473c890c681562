import COM.elrorio.mailwidgets.JSConnection;
import COM.elrorio.mailwidgets.JSMessage;
import COM.elrorio.mailwidgets.JSPOP3Mailbox;
import COM.elrorio.mailwidgets.JSSMTPMailbox;
import COM.elrorio.mailwidgets.JSServerCommandException;
import COM.elrorio.util.encoder.JSBase64Decoder;

import calypso.util.ByteBuf;

import grendel.mime.encoder.MimeQuotedPrintableDecoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Exported over RMI as a UnicastRemoteObject; Unreferenced lets the runtime call unreferenced()
 * once no client holds a remote reference, which releases the mailbox and tells the broker.
 */
public class JMPopServer extends UnicastRemoteObject
                         implements PopMailServer, Runnable, Unreferenced
{

  /**
   * Passed to the POP3 mailbox by debug() and to each SMTP mailbox created in sendMail.
   */
  boolean DEBUG = false;
  static int STRIKES = 3;
  /**
   * Field separator inside a header row. Subjects have their tabs replaced before a row is built,
   * and empty fields are replaced by a single space. StringTokenizer in saveHeaders skips empty
   * tokens, so an empty field would shift every later field by one.
   */
  static String BOUND = "\t";

  /**
   * Last user-facing error text. Failing calls overwrite it; successful calls do not reset it, so
   * a caller should read it only right after a call reports failure.
   */
  String errorStr;
  String popHost;
  String smtpHost;
  String workingDir;
  String attDirPath;
  JMBroker broker;
  /**
   * Holds the host and credentials; passed to mailbox.connect whenever the mailbox reports that it
   * is not connected.
   */
  JSConnection connection;
  /**
   * One mailbox shared by every method of this object, so message numbers, connection state and
   * pending deletions are shared across calls.
   */
  JSPOP3Mailbox mailbox;
  /**
   * Compared with the suppliedPassword argument at the top of most public methods.
   */
  private String password;
  private String username;

  char SEP = java.io.File.separatorChar;
  String poUid;

  String[] headers;

  //Paths
  String topBucketDirPath;
  /**
   * Two-level bucket directories spread user directories by the first two characters of the user
   * name; see getUserDir.
   */
  String bucketDirPath;
  String userDirPath;
  char firstChar;
  char secondChar;

  Properties config;

  /**
   * The mailbox is created unconnected here; the first method that needs the server connects it
   * with the stored connection.
   */
  public JMPopServer(JMBroker jmBroker, String user, String pass, String mailhost, Properties props, String workDir, String attPath) throws RemoteException, IOException {
    config = props;
    broker = jmBroker;
    username = user;
    password = pass;
    // A null mailhost falls back to the "mocha.server.pophost" property, and then to "localhost".
    if (mailhost == null)
      popHost = config.getProperty("mocha.server.pophost", "localhost");
    else
      popHost = mailhost;
    smtpHost = config.getProperty("mocha.server.smtphost", "localhost");
    workingDir = workDir;
    attDirPath = attPath;
    errorStr = "";

    // Must run after username and workingDir are assigned, because getUserDir builds its paths
    // from both fields.
    getUserDir(username);

    connection = new JSConnection(popHost, user, pass);
    mailbox = new JSPOP3Mailbox();
  }

  /**
   * For user "alice" and workingDir "/w" the paths are /w/users/a, /w/users/a/l and
   * /w/users/a/l/alice. A one-character name such as "a" uses '0' as its second bucket, giving
   * /w/users/a/0/a. An empty name makes source[0] throw. The last component is taken from the
   * username field, which the constructor sets to the same value it passes here.
   */
  void getUserDir(String user) {
    char[] source = user.toCharArray();
    firstChar = source[0];
    if (source.length > 1)
      secondChar = source[1];
    else
      secondChar = '0';

    topBucketDirPath = new StringBuffer().append(workingDir).append(SEP).append("users").append(SEP).append(firstChar).toString();
    bucketDirPath = new StringBuffer(topBucketDirPath).append(SEP).append(secondChar).toString();
    userDirPath = new StringBuffer(bucketDirPath).append(SEP).append(username).toString(); 
  }
  
  /**
   * Returns the text set by the most recent failing call, or "" if no call has failed yet.
   */
  public String getErrorMessage()
  {
    return errorStr;
  }

  /**
   * Returns -1 both on a wrong password and on a server error; only the error case sets errorStr,
   * which is how a caller can tell the two apart.
   */
  public int getNumberOfMessages(String suppliedPassword)
  {
    if (!password.equals(suppliedPassword)) return -1;

    try
    {
      if (!mailbox.getConnected()) mailbox.connect(connection);
      int numTotal = mailbox.retrieveNumberOfMessages();
      return numTotal;
    }
    catch (Exception e) { 
      broker.log(new StringBuffer("->POP3:").append(username).append(":Error getting number of messages:").append(e.toString()).toString());

      // Strips the exception class prefix for display: "java.io.IOException: Connection refused"
      // becomes "Connection refused" by skipping the colon and the space after it. Text with no
      // colon is used whole.
      String ex = e.toString();
      int colonAt = ex.indexOf(":");
      String exMsg;
      if (colonAt == -1) exMsg = ex;
      else exMsg = ex.substring(colonAt + 2);

      errorStr = new StringBuffer("The mail server reported the following error: ").append(exMsg).toString();
      return -1; 
    }
  }

  public int getNumberOfNewMessages(String suppliedPassword)
  {
    return 0;
  }

  /**
   * Builds one header row per message on the server, numbered from 1, in server order. The rows
   * follow the format that saveHeaders and the cache files expect.
   */
  public String[] getHeaderList(String suppliedPassword)
  {
    if (!password.equals(suppliedPassword)) return null;

    Vector headerVec = new Vector();
    
    try { 

      if (!mailbox.getConnected()) mailbox.connect(connection);
      int numMessages = mailbox.retrieveNumberOfMessages();

      Hashtable headers;
      String from, subject, dateSource, iStr, mnum, temp, size, date, status, uidl;
      JMailAddress address;
      int i, x, digits, byteSize, kByteSize, spacesToAdd, tabIndex;
      StringBuffer headerLineBuffer, sizeBuffer;

      // POP3 message numbers start at 1; x + 1 always equals i, so each call uses the message
      // number i.
      for (i = 1; i <= numMessages; i++) {
        x = i - 1;
        headers = mailbox.retrieveHeader(x+1);
        // A missing header stops the loop; the rows gathered so far are still returned rather than
        // null.
        if (headers == null) {
          broker.log(new StringBuffer("->POP3:").append(username).append(":Error retrieving message.").toString());
          break;
        }
        from = (String)headers.get("from");
        // A single space keeps the field non-empty so tokenizing on tabs later still finds all
        // seven fields.
        if (from == null || from.equals("")) from = " ";
        address = new JMailAddress(from);

        subject = (String)headers.get("subject");
        if (subject == null || subject.equals("")) subject = " ";
        // Each tab becomes three spaces, for example "a\tb" becomes "a   b", so the subject cannot
        // be mistaken for a field break. The search restarts from the beginning after each
        // replacement until no tab is left.
        tabIndex = subject.indexOf('\t');
        // Replace tabs in subject with spaces
        while (tabIndex != -1) {
          subject = new StringBuffer().append(subject.substring(0, tabIndex)).append("   ").append(subject.substring(tabIndex+1)).toString();
          tabIndex = subject.indexOf('\t');
        }

        dateSource = (String)headers.get("date");
        // A missing date is replaced by the text of a default-constructed RFC822Date so the date
        // column is never empty.
        if (dateSource == null || dateSource.equals("")) {
          RFC822Date rfc = new RFC822Date();
          dateSource = rfc.toString();
        }

        date = parseDate(dateSource);

        // The status field is a single space here; saveHeaders compares it with the caller's read
        // and delete markers.
        status = " ";

        iStr = new Integer(i).toString();
        // Right-aligns the number to three characters: 7 becomes "  7", 42 becomes " 42", 123
        // stays "123". saveHeaders strips this padding again before parsing the number.
        if (i < 10)
          mnum = new StringBuffer().append("  ").append(iStr).toString();
        else if (i < 100)
          mnum = new StringBuffer().append(" ").append(iStr).toString();
        else
          mnum = iStr;

        byteSize = mailbox.retrieveMessageSize(x+1);
        // Integer division by 1000 floors, and a result of 0 is raised to 1 so no message shows
        // "0k": 800 bytes gives 1k, 2500 bytes gives 2k.
        kByteSize = byteSize/1000;
        if (kByteSize == 0) {
          kByteSize++;
        }

        temp = String.valueOf(kByteSize);
        digits = temp.length();
        // Left-pads to six characters before the 'k', so 2 becomes "     2k" and 12345 becomes "
        // 12345k"; numbers of six or more digits get no padding.
        spacesToAdd = 6 - digits; 
        sizeBuffer = new StringBuffer();
        for (int xz=0; xz<spacesToAdd; xz++) {
          sizeBuffer.append(' ');
        }
        sizeBuffer.append(kByteSize);
        sizeBuffer.append('k');
        size = sizeBuffer.toString();

        uidl = mailbox.retrieveMessageID(x+1);

        // Field order is number, status, short sender, subject, size, date, UIDL; saveHeaders
        // reads the fields by these positions.
        headerLineBuffer = new StringBuffer();
        headerLineBuffer.append(mnum);
        headerLineBuffer.append(BOUND);
        headerLineBuffer.append(status);
        headerLineBuffer.append(BOUND);
        headerLineBuffer.append(address.getShort());
        headerLineBuffer.append(BOUND);
        headerLineBuffer.append(subject);
        headerLineBuffer.append(BOUND);
        headerLineBuffer.append(size);
        headerLineBuffer.append(BOUND);
        headerLineBuffer.append(date);
        headerLineBuffer.append(BOUND);
        headerLineBuffer.append(uidl);

        headerVec.addElement(headerLineBuffer.toString()); 
      }
   
      // Copies the Vector into an array of exactly the rows built, which may be fewer than
      // numMessages if the loop stopped early.
      int num = headerVec.size();
      String[] headerArray = new String[num]; 
      for (int s=0; s<num; s++) {
        headerArray[s] = (String)headerVec.elementAt(s);
      }

      return headerArray;

    }
    catch (Exception e) { 
      // Any server error discards the partial list and returns null with errorStr set.
      broker.log(new StringBuffer("->POP3:").append(username).append(":Error getting header list:").append(e.toString()).toString());

      String ex = e.toString();
      int colonAt = ex.indexOf(":");
      String exMsg;
      if (colonAt == -1) exMsg = ex;
      else exMsg = ex.substring(colonAt + 2);

      errorStr = new StringBuffer().append("The mail server reported the following error: ").append(exMsg).toString();
      return null; 
    }
  }

  /**
   * Builds rows only for the listed message numbers, labelling each with its own number rather
   * than its position in msgs.
   */
  public String[] getHeaderList(String suppliedPassword, int[] msgs)
  {
    if (!password.equals(suppliedPassword)) return null;

    Vector headerVec = new Vector();

    try { 

      if (!mailbox.getConnected()) mailbox.connect(connection);
      int numMessages = mailbox.retrieveNumberOfMessages();

      Hashtable headers;
      String from, subject, dateSource, iStr, mnum, temp, size, date, status, uidl;
      JMailAddress address;
      int i, digits, byteSize, kByteSize, spacesToAdd, tabIndex;
      StringBuffer headerLineBuffer, sizeBuffer;

      // The loop stops at the first number greater than the server's count, so any later entries
      // are skipped even if they are in range.
      for (i = 0; i < msgs.length && msgs[i] <= numMessages; i++) {
        headers = mailbox.retrieveHeader(msgs[i]);
        if (headers == null) {
          broker.log(new StringBuffer("->POP3:").append(username).append(":Error retrieving message.").toString());
          break;
        }
        from = (String)headers.get("from");
        if (from == null || from.equals("")) from = " ";
        address = new JMailAddress(from);

        subject = (String)headers.get("subject");
        if (subject == null || subject.equals("")) subject = " ";
        tabIndex = subject.indexOf('\t');
        // Replace tabs in subject with spaces
        while (tabIndex != -1) {
          subject = new StringBuffer().append(subject.substring(0, tabIndex)).append("   ").append(subject.substring(tabIndex+1)).toString();
          tabIndex = subject.indexOf('\t');
        }

        dateSource = (String)headers.get("date");
        if (dateSource == null || dateSource.equals("")) {
          RFC822Date rfc = new RFC822Date();
          dateSource = rfc.toString();
        }

        date = parseDate(dateSource);

        status = " ";

        // The label uses the server message number, so msgs {3, 12} gives rows labelled "  3" and
        // " 12".
        iStr = new Integer(msgs[i]).toString();
        if (msgs[i] < 10)
          mnum = new StringBuffer().append("  ").append(iStr).toString();
        else if (msgs[i] < 100)
          mnum = new StringBuffer().append(" ").append(iStr).toString();
        else
          mnum = iStr;

        byteSize = mailbox.retrieveMessageSize(msgs[i]);
        kByteSize = byteSize/1000;
        if (kByteSize == 0) {
          kByteSize++;
        }

        temp = String.valueOf(kByteSize);
        digits = temp.length();
        spacesToAdd = 6 - digits; 
        sizeBuffer = new StringBuffer();
        for (int xz=0; xz<spacesToAdd; xz++) {
          sizeBuffer.append(' ');
        }
        sizeBuffer.append(kByteSize);
        sizeBuffer.append('k');
        size = sizeBuffer.toString();

        uidl = mailbox.retrieveMessageID(msgs[i]);

        headerLineBuffer = new StringBuffer();
        headerLineBuffer.append(mnum);
        headerLineBuffer.append(BOUND);
        headerLineBuffer.append(status);
        headerLineBuffer.append(BOUND);
        headerLineBuffer.append(address.getShort());
        headerLineBuffer.append(BOUND);
        headerLineBuffer.append(subject);
        headerLineBuffer.append(BOUND);
        headerLineBuffer.append(size);
        headerLineBuffer.append(BOUND);
        headerLineBuffer.append(date);
        headerLineBuffer.append(BOUND);
        headerLineBuffer.append(uidl);

        headerVec.addElement(headerLineBuffer.toString());
      }

      int num = headerVec.size();
      String[] headerArray = new String[num];
      for (int s=0; s<num; s++) {
        headerArray[s] = (String)headerVec.elementAt(s);
      }

      return headerArray;

    }
    catch (Exception e) { 
      broker.log(new StringBuffer("->POP3:").append(username).append(":Error getting header list:").append(e.toString()).toString());

      String ex = e.toString();
      int colonAt = ex.indexOf(":");
      String exMsg;
      if (colonAt == -1) exMsg = ex;
      else exMsg = ex.substring(colonAt + 2);

      errorStr = new StringBuffer().append("The mail server reported the following error: ").append(exMsg).toString();
      return null; 
    }
  }

  /**
   * Fetches one message after checking that msgNum still has the given UIDL. It splits an
   * alternative text/HTML body, names and optionally writes attachments under attDirPath/<uidl>,
   * and moves oversized bodies into attachment entries. Returns null with errorStr set on any
   * failure.
   */
  public JMessage getMessage(String suppliedPassword, int msgNum, String uidl, boolean att)
  {
    if (!password.equals(suppliedPassword)) return null;

    int messageNumber = msgNum;
    boolean writeAttachments = att;
    JMessage message = new JMessage();
                                                                                            
    try
    {
      if (!mailbox.getConnected()) mailbox.connect(connection);

      // A mismatch means the server's numbering has changed since the client built its list, so
      // fetching by number would return a different message.
      boolean verified = verifyMessage(suppliedPassword, msgNum, uidl);

      if (verified)
      {
        JSMessage msg = null;

        // This inner handler reports e.getMessage() without the class-prefix trimming that the
        // outer handler applies.
        try {
          msg = mailbox.retrieveMessage(messageNumber);
          if (msg == null) throw new Exception("Server received a null message.");
        } 
        catch (Exception e) {
          broker.log(new StringBuffer("->POP3:").append(username).append(":Error retrieving message:").append(e.toString()).toString());
          errorStr = new StringBuffer().append("The mail server reported the following error: ").append(e.getMessage()).toString();
          return null;
        }

        String uidlValue = mailbox.retrieveMessageID(messageNumber);

        // With an alternative boundary, the first part after the first boundary is taken as plain
        // text and the second as HTML. The +1 skips one character, the newline after each boundary
        // marker. If fewer than three boundary markers are found, a substring call throws and the
        // outer handler reports the error.
        String altBoundary = msg.getAltMIMEBoundary();
        String sourceBody = msg.getMessageText();
        if (altBoundary == null) message.setBody(sourceBody);
        else {
          // Handle alternate MIME body encoding
          int boundIndex1 = sourceBody.indexOf(altBoundary);
          int afterBoundIndex1 = boundIndex1 + altBoundary.length() + 1;
          int boundIndex2 = sourceBody.indexOf(altBoundary, afterBoundIndex1);
          int afterBoundIndex2 = boundIndex2 + altBoundary.length() + 1;
          int boundIndex3 = sourceBody.indexOf(altBoundary, afterBoundIndex2);
          String sourceAscii = sourceBody.substring(afterBoundIndex1, boundIndex2);
          String sourceHtml = sourceBody.substring(afterBoundIndex2, boundIndex3);
          // Each part starts with its own headers, ended by a blank line. Without one, the whole
          // part is used as the body undecoded.
          int divIndex = sourceAscii.indexOf("\n\n");
          String sourceAsciiTop;
          String sourceAsciiBody;
          int encodeIndex;
          int lineIndex;
          String encodeLine;
          String bodyEncoding;
          String decodedBody;
          if (divIndex == -1) message.setBody(sourceAscii);
          else {
            // The top keeps one of the two newlines, so a Content-Transfer-Encoding header on the
            // last header line still ends in "\n" and the line search below finds its end.
            sourceAsciiTop = sourceAscii.substring(0, divIndex+1);
            sourceAsciiBody = sourceAscii.substring(divIndex+2);
            // The header name is matched case-insensitively, but its offset is used on the
            // original text, which has the same length.
            encodeIndex = sourceAsciiTop.toLowerCase().indexOf("content-transfer-encoding");
            if (encodeIndex == -1) message.setBody(sourceAsciiBody);
            else {
              lineIndex = sourceAsciiTop.indexOf("\n", encodeIndex);
              encodeLine = sourceAsciiTop.substring(encodeIndex, lineIndex);
              // Splits on ':' and ';' and takes the second token, so "Content-Transfer-Encoding:
              // base64; x" yields " base64"; decodeString trims it before comparing.
              bodyEncoding = retrieveToken(encodeLine, ":;", 2);
              decodedBody = decodeString(sourceAsciiBody, bodyEncoding);
              // decodeString returns null for unknown encodings and failed base64, in which case
              // the undecoded text is kept.
              if (decodedBody != null) message.setBody(decodedBody);
              else message.setBody(sourceAsciiBody);
            } 
          }
          // Same header and decoding steps as for the plain-text part, applied to the HTML part.
          divIndex = sourceHtml.indexOf("\n\n");
          String sourceHtmlTop;
          String sourceHtmlBody;
          if (divIndex == -1) message.setHtmlBody(sourceHtml);
          else {
            sourceHtmlTop = sourceHtml.substring(0, divIndex+1);
            sourceHtmlBody = sourceHtml.substring(divIndex+2);
            encodeIndex = sourceHtmlTop.toLowerCase().indexOf("content-transfer-encoding");
            if (encodeIndex == -1) message.setHtmlBody(sourceHtmlBody);
            else {
              lineIndex = sourceHtmlTop.indexOf("\n", encodeIndex);
              encodeLine = sourceHtmlTop.substring(encodeIndex, lineIndex);
              bodyEncoding = retrieveToken(encodeLine, ":;", 2);
              decodedBody = decodeString(sourceHtmlBody, bodyEncoding);
              if (decodedBody != null) message.setHtmlBody(decodedBody);
              else message.setHtmlBody(sourceHtmlBody);
            } 
          }
        }

        message.setRawHeaders(msg.getRawHeaders());
        message.setHeaders(msg.getHeader());
        message.setUidl(uidlValue);

        // JSMessage numbers attachments from 1. When the first attachment is named "HTML
        // attachment", it becomes the HTML body and is left out of the attachment list and the
        // count.
        int num = msg.getNumberOfAttachments();
        if (num == 0) message.setNumAtts(0);
        else {
          int attStartIndex = 1;
          boolean firstIsHtml = false;
          String firstAttName = msg.getAttachmentFilename(1);
          if (firstAttName.equals("HTML attachment")) {
            firstIsHtml = true;
            attStartIndex = 2;
            num--;
            message.setHtmlBody(msg.getAttachmentFileData(1));
          }
          message.setNumAtts(num);
          if (firstIsHtml && num == 0) {
            // Message only has an HTML attachment
          }
          else {
            // mkdir creates only one level and returns false when the directory already exists;
            // both results are ignored because only the directory's existence matters.
            File attDir = new File(attDirPath);
            attDir.mkdir();
            String thisAttDirPath = new StringBuffer().append(attDirPath).append(SEP).append(uidlValue).toString();
            File thisAttDir = new File(thisAttDirPath);
            thisAttDir.mkdir();

            // Parallel arrays: index x describes JSMessage attachment x + attStartIndex.
            String[] names = new String[num];
            String[] urls = new String[num];
            int[] sizes = new int[num];
            boolean[] isMessage = new boolean[num];
            String enclosedMessage, headers, headersConvert, sub, filename, fullpath, filedata, attUrl;
            char[] subjectChars;
            int numChars, subjectStart, subjectEnd, spaceIndex, exclaimIndex, endIndex;
            File attFile;
            DataOutputStream out;
            char space = ' '; 
            char exclaim = '!';
            String start;

            for (int x=0; x<num; x++) {
              // Get and write the attachment to disk
              names[x] = msg.getAttachmentFilename(x+attStartIndex);
              sizes[x] = msg.getAttachmentFileSize(x+attStartIndex);
              // An attached message is listed under its own subject, and its file name is that
              // subject with path and reserved characters replaced by '_'. For example, " Re:
              // a/b.txt" becomes "Re_ a_b_txt" after trimming.
              if (names[x].equals("Message attachment") || names[x].startsWith("Message attachment(")) {
                isMessage[x] = true;
                enclosedMessage = msg.getAttachmentFileData(x+attStartIndex);
                int endHeaders = enclosedMessage.indexOf("\n\n");
                if (endHeaders == -1) headers = enclosedMessage;
                else headers = enclosedMessage.substring(0, endHeaders);
                headersConvert = headers.toLowerCase();
                subjectStart = headersConvert.indexOf("subject:");
                if (subjectStart == -1) sub = "(No subject)";
                else {
                  subjectEnd = headersConvert.indexOf("\n", subjectStart);
                  // The +8 skips "subject:", so the raw subject usually keeps its leading space,
                  // which the trim below removes from the file name but not from the display name.
                  sub = headers.substring(subjectStart+8, subjectEnd);
                  // A blank subject falls back to "(No subject)", so the file name is never empty.
                  if (sub.trim().equals("")) sub = "(No subject)"; 
                }
                names[x] = sub;
                subjectChars = sub.toCharArray();
                numChars = subjectChars.length;
                for (int z=0; z<numChars; z++) {
                  if (subjectChars[z] == '\\' ||
                      subjectChars[z] == '/' ||
                      subjectChars[z] == ':' ||
                      subjectChars[z] == '*' ||
                      subjectChars[z] == '?' ||
                      subjectChars[z] == '"' ||
                      subjectChars[z] == '<' ||
                      subjectChars[z] == '>' ||
                      subjectChars[z] == '|' ||
                      subjectChars[z] == '\t' ||
                      subjectChars[z] == '#' ||
                      subjectChars[z] == '.'    ) {

                    subjectChars[z] = '_';
                  } 
                }
                filename = (new String(subjectChars)).trim();
              }
              else if (names[x].equals("HTML attachment")) {
                isMessage[x] = false;
                // Named by position: the HTML attachment at index 0 is written as
                // "HTML-attachment0.html", and an untitled one at index 1 as
                // "Untitled-attachment1".
                filename = new StringBuffer().append("HTML-attachment").append(x).append(".html").toString();
              }
              else if (names[x].equals("Untitled attachment")) {
                isMessage[x] = false;
                filename = new StringBuffer().append("Untitled-attachment").append(x).toString();
              }
              else { 
                isMessage[x] = false;
                // Any other attachment keeps its own file name, which the directory check below
                // must accept before anything is written.
                filename = names[x];
              }
              fullpath = new StringBuffer().append(thisAttDirPath).append(SEP).append(filename).toString();
              try {
                attFile = new File(fullpath);
                // A name such as "../x" resolves outside the message directory; the IOException is
                // caught below and leaves a null URL for that attachment while its name and size
                // stay listed.
                if (!isInsideDir(thisAttDir, attFile)) {
                  throw new IOException("Attachment name points outside the attachment directory: " + filename);
                }
                // Existing files are reused rather than rewritten, and nothing is written unless
                // the caller asked for attachments. writeBytes writes only the low byte of each
                // char.
                if (!attFile.exists() && writeAttachments) { 
                  filedata = msg.getAttachmentFileData(x+attStartIndex);
                  out = new DataOutputStream(new FileOutputStream(attFile));
                  try { out.writeBytes(filedata); } finally { out.close(); }
                }
                // Spaces become %20 and '!' becomes %21 in the URL only, not in the file name: "my
                // file!.txt" gives "my%20file%21.txt".
                attUrl = filename;
                spaceIndex = attUrl.indexOf(space);
                while (spaceIndex != -1) {
                  start = attUrl.substring(0, spaceIndex);
                  attUrl = new StringBuffer().append(start).append("%20").append(attUrl.substring(spaceIndex+1)).toString();
                  spaceIndex = attUrl.indexOf(space);
                }
                exclaimIndex = attUrl.indexOf(exclaim);
                while (exclaimIndex != -1) {
                  start = attUrl.substring(0, exclaimIndex);
                  // When '!' is the last character there is no remaining text to append after %21.
                  if ((endIndex = exclaimIndex + 1) >= attUrl.length()) {
                    attUrl = new StringBuffer().append(start).append("%21").toString();
                  }
                  else {
                    attUrl = new StringBuffer().append(start).append("%21").append(attUrl.substring(endIndex)).toString();
                  }
                  exclaimIndex = attUrl.indexOf(exclaim);
                } 
                urls[x] = new StringBuffer().append("attachments/").append(uidlValue).append("/").append(attUrl).toString();
              } 
              catch (Exception e) {
                urls[x] = null;
              }
            }

            message.setAttNames(names);
            message.setAttUrls(urls);
            message.setAttSizes(sizes);
            message.setAttIsMessage(isMessage);

          }
        }

        // Oversized messages are turned into attachment entries. The test uses the plain body plus
        // the To and Cc values, with a limit of 32700 characters, and then the HTML body alone,
        // with a limit of 50000. For example, a 30000-character body with a 3000-character To line
        // totals 33000 and counts as too large.
        boolean tooLarge = false;
        String body1, body2, to, cc;
        body1 = message.getBody();
        body2 = message.getHtmlBody();
        boolean hasHtml = body2!=null;
        to = message.getHeaderValue("to");
        cc = message.getHeaderValue("cc");

        // getBody must return a non-null body here; otherwise this line throws and the outer
        // handler returns null.
        int totSize = body1.length();
        if (to!=null) totSize += to.length();
        if (cc!=null) totSize += cc.length();

        // Oversized bodies are moved into attachments
        if (totSize > 32700) tooLarge = true;

        if (!tooLarge && hasHtml) {
          int htmlSize = body2.length();
          if (htmlSize > 50000) tooLarge = true;
        }

        // Existing attachments shift right by one slot, or by two when there is HTML, to make room
        // for the body files at the front. For example, two attachments plus HTML give four
        // entries.
        if (tooLarge) {
          int numAtts = message.getNumAtts();
          int newNumAtts, startIndex, oldIndex;

          if (hasHtml) {
            newNumAtts = numAtts + 2;
            startIndex = 2;
          }
          else {
            newNumAtts = numAtts + 1; 
            startIndex = 1;
          }
          message.setNumAtts(newNumAtts);

          // When the message had no attachment list, numAtts is 0, so the copy loop below runs
          // zero times and never reads these arrays.
          String[] oldNames = message.getAttNames();
          String[] oldUrls = message.getAttUrls();
          int[] oldSizes = message.getAttSizes();
          boolean[] oldIsMessage = message.getAttIsMessage();
          String[] newNames = new String[newNumAtts];
          String[] newUrls = new String[newNumAtts];
          int[] newSizes = new int[newNumAtts];
          boolean[] newIsMessage = new boolean[newNumAtts];

          File attDir = new File(attDirPath);
          if (!attDir.exists()) attDir.mkdir();
          String thisAttDirPath = new StringBuffer().append(attDirPath).append(SEP).append(uidlValue).toString();
          File thisAttDir = new File(thisAttDirPath);
          if (!thisAttDir.exists()) thisAttDir.mkdir();

          // Write text to disk
          String fullpath = new StringBuffer().append(thisAttDirPath).append(SEP).append("Message_text.txt").toString();
          File attFile = new File(fullpath);
          // The body file is written only once and only when attachments are requested, but the
          // entry and URL are added either way.
          if (!attFile.exists() && writeAttachments) {
            String filedata = body1;
            DataOutputStream out = new DataOutputStream(new FileOutputStream(attFile));
            try { out.writeBytes(filedata); } finally { out.close(); }
          }

          newUrls[0] = new String(new StringBuffer().append("attachments/").append(uidlValue).append("/").append("Message_text.txt").toString());
          newNames[0] = new String("Message text");
          newIsMessage[0] = true;
          // An empty body is listed as size 1, so no entry shows a size of zero.
          newSizes[0] = body1.length();
          if (newSizes[0] == 0) newSizes[0] = 1;

          if (hasHtml) {
            // Write html to disk
            fullpath = new StringBuffer().append(thisAttDirPath).append(SEP).append("Message_html.html").toString();
            attFile = new File(fullpath);
            if (!attFile.exists() && writeAttachments) {
              String filedata = body2;
              DataOutputStream out = new DataOutputStream(new FileOutputStream(attFile));
              try { out.writeBytes(filedata); } finally { out.close(); }
            }

            newUrls[1] = new StringBuffer().append("attachments/").append(uidlValue).append("/").append("Message_html.html").toString();
            newNames[1] = "Message text (HTML)";
            newIsMessage[1] = true;
            newSizes[1] = body2.length();

          }
          // Copies the old entries in order after the one or two body entries.
          oldIndex = 0;
          for (int x=startIndex; x<newNumAtts; x++) {
            newNames[x] = oldNames[oldIndex];
            newUrls[x] = oldUrls[oldIndex];
            newIsMessage[x] = oldIsMessage[oldIndex];
            newSizes[x] = oldSizes[oldIndex];
            oldIndex++;
          }
          message.setAttNames(newNames);
          message.setAttUrls(newUrls);
          message.setAttSizes(newSizes);
          message.setAttIsMessage(newIsMessage);
          // Clear the bodies
          message.setHtmlBody(null);
          message.setBody("TOO_LARGE");
        }

        return message;
      }
      else {
        // The UIDL check failed, so the client's list no longer matches the server's numbering.
        errorStr = "Could not synchronize the message list. Select 'Rebuild mailbox' under the File menu to re-synchronize before continuing.";
        return null;
      }

    } 
    catch (Exception e) { 
      broker.log(new StringBuffer("->POP3:").append(username).append(":Error parsing message:").append(e.toString()).toString());

      String ex = e.toString();
      int colonAt = ex.indexOf(":");
      String exMsg;
      if (colonAt == -1) exMsg = ex;
      else exMsg = ex.substring(colonAt + 2);

      errorStr = new StringBuffer().append("The mail server reported the following error: ").append(exMsg).toString();
      return null;
    }
  }

  /**
   * Batch version of getMessage. It does not check UIDLs and writes no files; the URLs it builds
   * point to where getMessage or writeAttachments store them. Any exception discards the whole
   * batch and returns null.
   */
  public JMessage[] getMessages(String suppliedPassword, int[] msgs, boolean att)
  {
    if (!password.equals(suppliedPassword)) return null;

    int[] messageNums = msgs;
    int numToGet = messageNums.length;
    boolean writeAttachments = att;

    JMessage[] messageList = new JMessage[numToGet];

    try
    {
      if (!mailbox.getConnected()) mailbox.connect(connection);

      int messageNumber;
      JMessage message;
      String uidl, altBoundary, sourceBody;
      for (int n=0; n<numToGet; n++) {
        messageNumber = messageNums[n];
        message = new JMessage();
        // Numbers below 1 produce a null entry at that position.
        if (messageNumber < 1) message = null;
        else {

          JSMessage msg = mailbox.retrieveMessage(messageNumber);

          // When the server returns no message, the blank JMessage created above stays in the
          // list.
          if (msg != null) {

            uidl = mailbox.retrieveMessageID(messageNumber);

            altBoundary = msg.getAltMIMEBoundary();
            sourceBody = msg.getMessageText();
            if (altBoundary == null) message.setBody(sourceBody);
            else {

              // Handle alternate MIME body encoding
              int boundIndex1 = sourceBody.indexOf(altBoundary);
              int afterBoundIndex1 = boundIndex1 + altBoundary.length() + 1;
              int boundIndex2 = sourceBody.indexOf(altBoundary, afterBoundIndex1);
              int afterBoundIndex2 = boundIndex2 + altBoundary.length() + 1;
              int boundIndex3 = sourceBody.indexOf(altBoundary, afterBoundIndex2);
              String sourceAscii = sourceBody.substring(afterBoundIndex1, boundIndex2);
              String sourceHtml = sourceBody.substring(afterBoundIndex2, boundIndex3);

              int divIndex = sourceAscii.indexOf("\n\n");
              String sourceAsciiTop;
              String sourceAsciiBody;
              int encodeIndex;
              int lineIndex;
              String encodeLine;
              String bodyEncoding;
              String decodedBody;
              if (divIndex == -1) message.setBody(sourceAscii);
              else {
                sourceAsciiTop = sourceAscii.substring(0, divIndex+1);
                sourceAsciiBody = sourceAscii.substring(divIndex+2);
                encodeIndex = sourceAsciiTop.toLowerCase().indexOf("content-transfer-encoding");
                if (encodeIndex == -1) message.setBody(sourceAsciiBody);
                else {
                  lineIndex = sourceAsciiTop.indexOf("\n", encodeIndex);
                  encodeLine = sourceAsciiTop.substring(encodeIndex, lineIndex);
                  bodyEncoding = retrieveToken(encodeLine, ":;", 2);
                  decodedBody = decodeString(sourceAsciiBody, bodyEncoding);
                  if (decodedBody != null) message.setBody(decodedBody);
                  else message.setBody(sourceAsciiBody);
                }
              }
              divIndex = sourceHtml.indexOf("\n\n");
              String sourceHtmlTop, sourceHtmlBody;
              if (divIndex == -1) message.setHtmlBody(sourceHtml);
              else {
                sourceHtmlTop = sourceHtml.substring(0, divIndex+1);
                sourceHtmlBody = sourceHtml.substring(divIndex+2);
                encodeIndex = sourceHtmlTop.toLowerCase().indexOf("content-transfer-encoding");
                if (encodeIndex == -1) message.setHtmlBody(sourceHtmlBody);
                else {
                  lineIndex = sourceHtmlTop.indexOf("\n", encodeIndex);
                  encodeLine = sourceHtmlTop.substring(encodeIndex, lineIndex);
                  bodyEncoding = retrieveToken(encodeLine, ":;", 2);
                  decodedBody = decodeString(sourceHtmlBody, bodyEncoding);
                  if (decodedBody != null) message.setHtmlBody(decodedBody);
                  else message.setHtmlBody(sourceHtmlBody);
                }
              }

            }

            message.setRawHeaders(msg.getRawHeaders());
            message.setHeaders(msg.getHeader());
            message.setUidl(uidl);

            int num = msg.getNumberOfAttachments();
            if (num == 0) message.setNumAtts(0);
            else {
              int attStartIndex = 1;
              boolean firstIsHtml = false;
              String firstAttName = msg.getAttachmentFilename(1);
              if (firstAttName.equals("HTML attachment")) {
                firstIsHtml = true;
                attStartIndex = 2;
                num--;
                message.setHtmlBody(msg.getAttachmentFileData(1));
              }
              message.setNumAtts(num);
              if (firstIsHtml && num == 0) {
                // Message only has an HTML attachment
              }
              else {
                // Only used to form paths; this method creates no directories.
                String thisAttDirPath = new StringBuffer().append(attDirPath).append(SEP).append(uidl).toString();

                String[] names = new String[num];
                String[] urls = new String[num];
                int[] sizes = new int[num];
                boolean[] isMessage = new boolean[num];
                String enclosedMessage, headers, headersConvert, sub, filename, fullpath, attUrl;
                char[] subjectChars;
                int numChars, subjectStart, subjectEnd, spaceIndex, exclaimIndex, endIndex;
                char space = ' ';
                char exclaim = '!';
                String start;

                for (int x=0; x<num; x++) {
                  names[x] = msg.getAttachmentFilename(x+attStartIndex);
                  sizes[x] = msg.getAttachmentFileSize(x+attStartIndex);
                  if (names[x].equals("Message attachment") || names[x].startsWith("Message attachment(")) {
                    isMessage[x] = true;
                    enclosedMessage = msg.getAttachmentFileData(x+attStartIndex);
                    int endHeaders = enclosedMessage.indexOf("\n\n");
                    if (endHeaders == -1) headers = enclosedMessage;
                    else headers = enclosedMessage.substring(0, endHeaders);
                    headersConvert = headers.toLowerCase();
                    subjectStart = headersConvert.indexOf("subject:");
                    if (subjectStart == -1) sub = "(No subject)";
                    else {
                      subjectEnd = headersConvert.indexOf("\n", subjectStart);
                      sub = headers.substring(subjectStart+8, subjectEnd);
                      if (sub.trim().equals("")) sub = "(No subject)";
                    }
                    names[x] = sub;
                    subjectChars = sub.toCharArray();
                    numChars = subjectChars.length;
                    for (int z=0; z<numChars; z++) {
                      if (subjectChars[z] == '\\' ||
                          subjectChars[z] == '/' ||
                          subjectChars[z] == ':' ||
                          subjectChars[z] == '*' ||
                          subjectChars[z] == '?' ||
                          subjectChars[z] == '"' ||
                          subjectChars[z] == '<' ||
                          subjectChars[z] == '>' ||
                          subjectChars[z] == '|' ||
                          subjectChars[z] == '\t' ||
                          subjectChars[z] == '#' ||
                          subjectChars[z] == '.') {

                        subjectChars[z] = '_';
                      }
                    }
                    filename = (new String(subjectChars)).trim();
                  }
                  else if (names[x].equals("HTML attachment")) {
                    isMessage[x] = false;
                    filename = new StringBuffer().append("HTML-attachment").append(x).append(".html").toString();
                  }
                  else if (names[x].equals("Untitled attachment")) {
                    isMessage[x] = false;
                    filename = new StringBuffer().append("Untitled-attachment").append(x).toString();
                  }
                  else {
                    isMessage[x] = false;
                    filename = names[x];
                  }
                  fullpath = new StringBuffer().append(thisAttDirPath).append(SEP).append(filename).toString();

                  attUrl = filename;
                  spaceIndex = attUrl.indexOf(space);
                  while (spaceIndex != -1) {
                    start = attUrl.substring(0, spaceIndex);
                    attUrl = new StringBuffer().append(start).append("%20").append(attUrl.substring(spaceIndex+1)).toString();
                    spaceIndex = attUrl.indexOf(space);
                  }
                  exclaimIndex = attUrl.indexOf(exclaim);
                  while (exclaimIndex != -1) {
                    start = attUrl.substring(0, exclaimIndex);
                    if ((endIndex = exclaimIndex + 1) >= attUrl.length()) {
                      attUrl = new StringBuffer().append(start).append("%21").toString();
                    }
                    else {
                      attUrl = new StringBuffer().append(start).append("%21").append(attUrl.substring(endIndex)).toString();
                    }
                    exclaimIndex = attUrl.indexOf(exclaim);
                  }
                  urls[x] = new StringBuffer().append("attachments/").append(uidl).append("/").append(attUrl).toString();
                }

                message.setAttNames(names);
                message.setAttUrls(urls);
                message.setAttSizes(sizes);
                message.setAttIsMessage(isMessage);

              }
            }

            // Same size limits and entry layout as getMessage, so both produce the same attachment
            // list for the same message.
            boolean tooLarge = false;

            String body1, body2, to, cc;
            body1 = message.getBody();
            body2 = message.getHtmlBody();
            boolean hasHtml = body2!=null;
            to = message.getHeaderValue("to");
            cc = message.getHeaderValue("cc");

            int totSize = body1.length();
            if (to!=null) totSize += to.length();
            if (cc!=null) totSize += cc.length();

            // Oversized bodies are listed as attachments
            if (totSize > 32700) tooLarge = true;

            if (!tooLarge && hasHtml) {
              int htmlSize = body2.length();
              if (htmlSize > 50000) tooLarge = true;
            }

            if (tooLarge) {
              int numAtts = message.getNumAtts();
              int newNumAtts, startIndex, oldIndex;

              if (hasHtml) {
                newNumAtts = numAtts + 2;
                startIndex = 2;
              }
              else {
                newNumAtts = numAtts + 1;
                startIndex = 1;
              }
              message.setNumAtts(newNumAtts);

              String[] oldNames = message.getAttNames();
              String[] oldUrls = message.getAttUrls();
              int[] oldSizes = message.getAttSizes();
              boolean[] oldIsMessage = message.getAttIsMessage();
              String[] newNames = new String[newNumAtts];
              String[] newUrls = new String[newNumAtts];
              int[] newSizes = new int[newNumAtts];
              boolean[] newIsMessage = new boolean[newNumAtts];

              newUrls[0] = new String(new StringBuffer().append("attachments/").append(uidl).append("/").append("Message_text.txt").toString());
              newNames[0] = new String("Message text");
              newIsMessage[0] = true;
              newSizes[0] = body1.length();
              if (newSizes[0] == 0) newSizes[0] = 1;

              if (hasHtml) {
                newUrls[1] = new StringBuffer().append("attachments/").append(uidl).append("/").append("Message_html.html").toString();
                newNames[1] = "Message text (HTML)";
                newIsMessage[1] = true;
                newSizes[1] = body2.length();

              }
              oldIndex = 0;
              for (int x=startIndex; x<newNumAtts; x++) {
                newNames[x] = oldNames[oldIndex];
                newUrls[x] = oldUrls[oldIndex];
                newIsMessage[x] = oldIsMessage[oldIndex];
                newSizes[x] = oldSizes[oldIndex];
                oldIndex++;
              }
              message.setAttNames(newNames);
              message.setAttUrls(newUrls);
              message.setAttSizes(newSizes);
              message.setAttIsMessage(newIsMessage);
              // Clear the bodies
              message.setHtmlBody(null);
              message.setBody("TOO_LARGE");
            }
          }
        }
        messageList[n] = message;
      }
      
      return messageList;

    }
    catch (Exception e) { 
      broker.log(new StringBuffer("->POP3:").append(username).append(":Error caching messages:").append(e.toString()).toString());

      String ex = e.toString();
      int colonAt = ex.indexOf(":");
      String exMsg;
      if (colonAt == -1) exMsg = ex;
      else exMsg = ex.substring(colonAt + 2);

      errorStr = new StringBuffer().append("The mail server reported the following error: ").append(exMsg).toString();
      return null;
    }

  }

  /**
   * Runs getMessage's parsing again only to write attachment files and oversized bodies to disk.
   * It returns true after the verified path completes.
   */
  public boolean writeAttachments(String suppliedPassword, int msgNum, String uidl)
  {
    if (!password.equals(suppliedPassword)) return false;

    int messageNumber = msgNum;
    JMessage message = new JMessage();
                                                                                            
    try {
      if (!mailbox.getConnected()) mailbox.connect(connection);

      boolean verified = verifyMessage(suppliedPassword, msgNum, uidl);

      if (verified) {
        JSMessage msg;

        try {
          msg = mailbox.retrieveMessage(messageNumber);
          if (msg == null) throw new Exception("Server received a null message.");
        } 
        catch (Exception e) {
          broker.log(new StringBuffer("->POP3:").append(username).append(":Error retrieving message:").append(e.toString()).toString());
          errorStr = new StringBuffer().append("The mail server reported the following error: ").append(e.getMessage()).toString();
          return false;
        }

        String uidlValue = mailbox.retrieveMessageID(messageNumber);

        String altBoundary = msg.getAltMIMEBoundary();
        String sourceBody = msg.getMessageText();
        if (altBoundary == null) message.setBody(sourceBody);
        else {
          // Handle alternate MIME body encoding
          int boundIndex1 = sourceBody.indexOf(altBoundary);
          int afterBoundIndex1 = boundIndex1 + altBoundary.length() + 1;
          int boundIndex2 = sourceBody.indexOf(altBoundary, afterBoundIndex1);
          int afterBoundIndex2 = boundIndex2 + altBoundary.length() + 1;
          int boundIndex3 = sourceBody.indexOf(altBoundary, afterBoundIndex2);
          String sourceAscii = sourceBody.substring(afterBoundIndex1, boundIndex2);
          String sourceHtml = sourceBody.substring(afterBoundIndex2, boundIndex3);
          int divIndex = sourceAscii.indexOf("\n\n");
          String sourceAsciiTop;
          String sourceAsciiBody;
          int encodeIndex;
          int lineIndex;
          String encodeLine;
          String bodyEncoding;
          String decodedBody;
          if (divIndex == -1) message.setBody(sourceAscii);
          else {
            sourceAsciiTop = sourceAscii.substring(0, divIndex+1);
            sourceAsciiBody = sourceAscii.substring(divIndex+2);
            encodeIndex = sourceAsciiTop.toLowerCase().indexOf("content-transfer-encoding");
            if (encodeIndex == -1) message.setBody(sourceAsciiBody);
            else {
              lineIndex = sourceAsciiTop.indexOf("\n", encodeIndex);
              encodeLine = sourceAsciiTop.substring(encodeIndex, lineIndex);
              bodyEncoding = retrieveToken(encodeLine, ":;", 2);
              decodedBody = decodeString(sourceAsciiBody, bodyEncoding);
              if (decodedBody != null) message.setBody(decodedBody);
              else message.setBody(sourceAsciiBody);
            }
          }
          divIndex = sourceHtml.indexOf("\n\n");
          String sourceHtmlTop;
          String sourceHtmlBody;
          if (divIndex == -1) message.setHtmlBody(sourceHtml);
          else {
            sourceHtmlTop = sourceHtml.substring(0, divIndex+1);
            sourceHtmlBody = sourceHtml.substring(divIndex+2);
            encodeIndex = sourceHtmlTop.toLowerCase().indexOf("content-transfer-encoding");
            if (encodeIndex == -1) message.setHtmlBody(sourceHtmlBody);
            else {
              lineIndex = sourceHtmlTop.indexOf("\n", encodeIndex);
              encodeLine = sourceHtmlTop.substring(encodeIndex, lineIndex);
              bodyEncoding = retrieveToken(encodeLine, ":;", 2);
              decodedBody = decodeString(sourceHtmlBody, bodyEncoding);
              if (decodedBody != null) message.setHtmlBody(decodedBody);
              else message.setHtmlBody(sourceHtmlBody);
            }
          }
        }

        message.setRawHeaders(msg.getRawHeaders());
        message.setHeaders(msg.getHeader());
        message.setUidl(uidlValue);

        // Attachment names follow the same scheme as getMessage so the files land at the URLs that
        // getMessage and getMessages build.
        int num = msg.getNumberOfAttachments();
        if (num == 0) message.setNumAtts(0);
        else {
          int attStartIndex = 1;
          boolean firstIsHtml = false;
          String firstAttName = msg.getAttachmentFilename(1);
          if (firstAttName.equals("HTML attachment")) {
            firstIsHtml = true;
            attStartIndex = 2;
            num--;
            message.setHtmlBody(msg.getAttachmentFileData(1));
          }
          message.setNumAtts(num);
          if (firstIsHtml && num == 0) {
            // Message only has an HTML attachment
          }
          else {
            File attDir = new File(attDirPath);
            attDir.mkdir();
            String thisAttDirPath = new StringBuffer().append(attDirPath).append(SEP).append(uidlValue).toString();
            File thisAttDir = new File(thisAttDirPath);
            thisAttDir.mkdir();

            String[] names = new String[num];
            String enclosedMessage, headers, headersConvert, sub, filename, fullpath, filedata;
            char[] subjectChars;
            int numChars, subjectStart, subjectEnd;
            File attFile;
            DataOutputStream out;

            for (int x=0; x<num; x++) {
              // Get and write the attachment to disk
              names[x] = msg.getAttachmentFilename(x+attStartIndex);
              if (names[x].equals("Message attachment") || names[x].startsWith("Message attachment(")) {
                enclosedMessage = msg.getAttachmentFileData(x+attStartIndex);
                int endHeaders = enclosedMessage.indexOf("\n\n");
                if (endHeaders == -1) headers = enclosedMessage;
                else headers = enclosedMessage.substring(0, endHeaders);
                headersConvert = headers.toLowerCase();
                subjectStart = headersConvert.indexOf("subject:");
                if (subjectStart == -1) sub = "(No subject)";
                else {
                  subjectEnd = headersConvert.indexOf("\n", subjectStart);
                  sub = headers.substring(subjectStart+8, subjectEnd);
                  if (sub.trim().equals("")) sub = "(No subject)";
                }
                names[x] = sub;
                subjectChars = sub.toCharArray();
                numChars = subjectChars.length;
                for (int z=0; z<numChars; z++) {
                  if (subjectChars[z] == '\\' ||
                      subjectChars[z] == '/' ||
                      subjectChars[z] == ':' ||
                      subjectChars[z] == '*' ||
                      subjectChars[z] == '?' ||
                      subjectChars[z] == '"' ||
                      subjectChars[z] == '<' ||
                      subjectChars[z] == '>' ||
                      subjectChars[z] == '|' ||
                      subjectChars[z] == '\t' ||
                      subjectChars[z] == '.') {

                    subjectChars[z] = '_';
                  } 
                }
                filename = (new String(subjectChars)).trim();
              }
              else if (names[x].equals("HTML attachment")) {
                filename = new StringBuffer().append("HTML-attachment").append(x).append(".html").toString();
              }
              else if (names[x].equals("Untitled attachment")) {
                filename = new StringBuffer().append("Untitled-attachment").append(x).toString();
              }
              else filename = names[x];
              fullpath = new StringBuffer().append(thisAttDirPath).append(SEP).append(filename).toString();
              attFile = new File(fullpath);
              // Files that already exist, or names that resolve outside the message directory, are
              // skipped with no error reported.
              if (!attFile.exists() && isInsideDir(thisAttDir, attFile)) { 
                filedata = msg.getAttachmentFileData(x+attStartIndex);
                out = new DataOutputStream(new FileOutputStream(attFile));
                try { out.writeBytes(filedata); } finally { out.close(); }
              }
            }
          }
        }

        String body1, body2;
        body1 = message.getBody();
        body2 = message.getHtmlBody();
        boolean hasHtml = body2!=null;
        // This threshold adds the plain and HTML bodies and compares them with 30000. Files are
        // written whenever it is exceeded, with no writeAttachments flag involved.
        int totSize = body1.length();
        if (hasHtml) totSize += body2.length();

        // Large bodies are also written to disk
        if (totSize > 30000) {
          File attDir = new File(attDirPath);
          if (!attDir.exists()) attDir.mkdir();
          String thisAttDirPath = new StringBuffer().append(attDirPath).append(SEP).append(uidlValue).toString();
          File thisAttDir = new File(thisAttDirPath);
          if (!thisAttDir.exists()) thisAttDir.mkdir();

          // Write text to disk
          String fullpath = new StringBuffer().append(thisAttDirPath).append(SEP).append("Message_text.txt").toString();
          File attFile = new File(fullpath);
          if (!attFile.exists()) {
            String filedata = body1;
            DataOutputStream out = new DataOutputStream(new FileOutputStream(attFile));
            try { out.writeBytes(filedata); } finally { out.close(); }
          }
          if (hasHtml) {
            // Write html to disk
            fullpath = new StringBuffer().append(thisAttDirPath).append(SEP).append("Message_html.html").toString();
            attFile = new File(fullpath);
            if (!attFile.exists()) {
              String filedata = body2;
              DataOutputStream out = new DataOutputStream(new FileOutputStream(attFile));
              try { out.writeBytes(filedata); } finally { out.close(); }
            }
          }
        }

        return true;
      }
      else {
        errorStr = "Could not synchronize the message list. Select 'Rebuild mailbox' under the File menu to re-synchronize before continuing.";
        return false;
      } 

    } 
    catch (Exception e) { 
      broker.log(new StringBuffer("->POP3:").append(username).append(":Error getting message:").append(e.toString()).toString());

      String ex = e.toString();
      int colonAt = ex.indexOf(":");
      String exMsg;
      if (colonAt == -1) exMsg = ex;
      else exMsg = ex.substring(colonAt + 2);

      errorStr = new StringBuffer().append("The mail server reported the following error: ").append(exMsg).toString();
      return false; 
    } 
  } 

  /**
   * Removes the files in attDirPath/<uidl>, then the directory itself. If the directory does not
   * exist, list returns null and the resulting exception is logged and reported through errorStr.
   */
  public void deleteAttachments(String suppliedPassword, String uidl)
  {
    if (!password.equals(suppliedPassword)) return;

    try {
      String thisAttDirPath = new StringBuffer().append(attDirPath).append(SEP).append(uidl).toString();
      File thisAttDir = new File(thisAttDirPath);
      // A UIDL such as ".." would resolve to or above attDirPath, so it is refused before anything
      // is listed or deleted.
      if (!isInsideDir(new File(attDirPath), thisAttDir)) {
        throw new IOException("Attachment id points outside the attachment directory: " + uidl);
      }
      String[] fileNames = thisAttDir.list();
      File tempFile;
      int numFiles = fileNames.length;
      for (int x=0; x<numFiles; x++) {
        tempFile = new File(thisAttDir, fileNames[x]);
        tempFile.delete();
      }
      thisAttDir.delete(); 

    } 
    catch (Exception e) { 
      broker.log(new StringBuffer("->POP3:").append(username).append(":Error deleting attachments:").append(e.toString()).toString());

      String ex = e.toString();
      int colonAt = ex.indexOf(":");
      String exMsg;
      if (colonAt == -1) exMsg = ex;
      else exMsg = ex.substring(colonAt + 2);

      errorStr = new StringBuffer().append("The mail server reported the following error: ").append(exMsg).toString();
    } 
  } 

  public void rebuildMailbox(String suppliedPassword)
  {
    if (!password.equals(suppliedPassword)) return;

  }

  /**
   * Builds a single row in the same layout as getHeaderList, but with the status "NEW!" instead of
   * a blank space.
   */
  public String getHeader(String suppliedPassword, int msgNum) 
  {
    if (!password.equals(suppliedPassword)) return null;

    String header = null;

    try { 
      int i = msgNum;

      if (!mailbox.getConnected()) mailbox.connect(connection);

      Hashtable headers = mailbox.retrieveHeader(i);
      String from, subject, dateSource, iStr, mnum, temp, size, date, status, uidl;
      JMailAddress address;
      int digits, byteSize, kByteSize, spacesToAdd, tabIndex;
      StringBuffer headerLineBuffer, sizeBuffer;

      if (headers == null) {
        broker.log(new StringBuffer("->POP3:").append(username).append(":Error retrieving message.").toString());
        return null;
      }
      from = (String)headers.get("from");
      if (from == null || from.equals("")) from = " ";
      address = new JMailAddress(from);

      subject = (String)headers.get("subject");
      if (subject == null || subject.equals("")) subject = " ";
      tabIndex = subject.indexOf('\t');
      // Replace tabs in subject with spaces
      while (tabIndex != -1) { 
        subject = new StringBuffer().append(subject.substring(0, tabIndex)).append("   ").append(subject.substring(tabIndex+1)).toString(); 
        tabIndex = subject.indexOf('\t');
      } 

      dateSource = (String)headers.get("date");
      if (dateSource == null || dateSource.equals("")) { 
        RFC822Date rfc = new RFC822Date();
        dateSource = rfc.toString();
      }

      date = parseDate(dateSource);

      status = "NEW!";

      iStr = new Integer(i).toString();
      if (i < 10)
        mnum = new StringBuffer().append("  ").append(iStr).toString();
      else if (i < 100)
        mnum = new StringBuffer().append(" ").append(iStr).toString();
      else
        mnum = iStr;

      byteSize = mailbox.retrieveMessageSize(i);
      kByteSize = byteSize/1000;
      if (kByteSize == 0) kByteSize++;

      temp = String.valueOf(kByteSize);
      digits = temp.length();
      spacesToAdd = 6 - digits; 
      sizeBuffer = new StringBuffer();
      for (int xz=0; xz<spacesToAdd; xz++) {
        sizeBuffer.append(' ');
      }
      sizeBuffer.append(kByteSize);
      sizeBuffer.append('k');
      size = sizeBuffer.toString();

      uidl = mailbox.retrieveMessageID(i);

      headerLineBuffer = new StringBuffer();
      headerLineBuffer.append(mnum);
      headerLineBuffer.append(BOUND);
      headerLineBuffer.append(status);
      headerLineBuffer.append(BOUND);
      headerLineBuffer.append(address.getShort());
      headerLineBuffer.append(BOUND);
      headerLineBuffer.append(subject);
      headerLineBuffer.append(BOUND);
      headerLineBuffer.append(size);
      headerLineBuffer.append(BOUND);
      headerLineBuffer.append(date);
      headerLineBuffer.append(BOUND);
      headerLineBuffer.append(uidl);

      return headerLineBuffer.toString();

    }
    catch (Exception e) { 
      broker.log(new StringBuffer("->POP3:").append(username).append(":Error getting message header:").append(e.toString()).toString());

      String ex = e.toString();
      int colonAt = ex.indexOf(":");
      String exMsg;
      if (colonAt == -1) exMsg = ex;
      else exMsg = ex.substring(colonAt + 2);

      errorStr = new StringBuffer().append("The mail server reported the following error: ").append(exMsg).toString();
      return null; 
    }
  }

  public String getAttachmentData(String suppliedPassword, int msgNum, int attachmentNum)
  {
    return null;
  }

  /**
   * The mnum/uidl pair is used only as a check that the numbering is in sync; on success every
   * number in msgs is marked for deletion. Under POP3, marked messages keep their numbers until
   * the session quits, so the loop needs no renumbering.
   */
  public void cleanup(String suppliedPassword, int[] msgs, int mnum, String uidl)
  {
    if (!password.equals(suppliedPassword)) return;

    try {
      if (!mailbox.getConnected()) mailbox.connect(connection);

      boolean verified = verifyMessage(suppliedPassword, mnum, uidl);

      if (verified) {
        int num = msgs.length;
        for (int x=0; x<num; x++) {
          mailbox.deleteMessage(msgs[x]);
        }
      }
      else {
        errorStr = "Could not delete mesages from the server.";
      }
    }
    catch (Exception e) {
      broker.log(new StringBuffer("->POP3:").append(username).append(":Error deleting messages:").append(e.toString()).toString());

      String ex = e.toString();
      int colonAt = ex.indexOf(":");
      String exMsg;
      if (colonAt == -1) exMsg = ex;
      else exMsg = ex.substring(colonAt + 2);

      errorStr = new StringBuffer().append("The mail server reported the following error: ").append(exMsg).toString();
    }

  }

  public void deleteMessage(String suppliedPassword, int msgNum) 
  { }

  /**
   * Returns the server's UIDL list in message-number order, or null with errorStr set.
   */
  public String[] retrieveMessageIDs(String suppliedPassword)
  {
    if (!password.equals(suppliedPassword)) return null;

    String[] returnVals;

    try 
    {
      if (!mailbox.getConnected()) mailbox.connect(connection);

      returnVals = mailbox.retrieveMessageIDs(); 
    }
    catch (Exception e) { 
      broker.log(new StringBuffer("->POP3:").append(username).append(":Error getting message ID's:").append(e.toString()).toString());

      String ex = e.toString();
      int colonAt = ex.indexOf(":");
      String exMsg;
      if (colonAt == -1) exMsg = ex;
      else exMsg = ex.substring(colonAt + 2);

      errorStr = new StringBuffer().append("The mail server reported the following error: ").append(exMsg).toString();
      returnVals = null;
    }

    return returnVals;
  }

  /**
   * Rows whose status equals deleteStr, and rows marked readStr that are older than daysOld days,
   * are removed and their messages deleted on the server. The remaining rows are then renumbered
   * from the server's new UIDL order and written to <userDir>/<mailboxName>.mbx. A negative
   * daysOld turns off age-based deletion.
   */
  public void saveHeaders(String suppliedPassword, String[] headers, String mailboxName, int daysOld, String readStr, String deleteStr)
  {
    if (!password.equals(suppliedPassword)) return;

    int numRows = headers.length;
    int[] toDelete = new int[numRows];
    StringTokenizer parser;
    String msgNum, status, date;
    int numToDelete = 0;
    for (int z=0; z<numRows; z++) {
      // Each row must have seven non-empty tab-separated fields; a shorter row makes nextToken
      // throw, and that exception is not caught here.
      parser = new StringTokenizer(headers[z], BOUND);
      String mnum = parser.nextToken();
      status = parser.nextToken();
      parser.nextToken();
      parser.nextToken();
      parser.nextToken();
      date = parser.nextToken();
      parser.nextToken();

      if (status.equals(deleteStr)) {
        // Delete the old headers
        headers[z] = null;
        // Queue it to delete the message
        if (mnum.startsWith("  ")) msgNum = mnum.substring(2);
        else if (mnum.startsWith(" ")) msgNum = mnum.substring(1);
        else msgNum = mnum;
        Integer temp = new Integer(msgNum);
        int messageNumber = temp.intValue();
        // At most one entry per row is added, so numRows slots are always enough.
        toDelete[numToDelete] = messageNumber;  
        numToDelete++;
      }
      else if (status.equals(readStr) && daysOld >= 0) {
        // This sections looks at the date and if the message is older
        // than the age the user specified, then it gets deleted as well.
        Date msgDate = new Date();
        // The cutoff is now minus daysOld days: with daysOld 7, anything before this moment a week
        // ago qualifies.
        Date today = new Date();
        long ageLong = today.getTime();
        for (int t=0; t<daysOld; t++) {
          ageLong -= 86400000L;
        }
        Date ageDate = new Date(ageLong);
        // Expects the parseDate short form: " 3/05/99  1:07 PM" splits into " 3", "05" and "99
        // 1:07 PM". Taking the first two characters of the last part gives "99".
        StringTokenizer dateParser = new StringTokenizer(date, "/");
        String msgMonth = dateParser.nextToken();
        String msgDay = dateParser.nextToken();
        String tempYear = dateParser.nextToken();
        String msgYear = tempYear.substring(0, 2);
        if (msgMonth.startsWith(" ")) msgMonth = msgMonth.substring(1);
        if (msgDay.startsWith("0")) msgDay = msgDay.substring(1);
        int msgMonthInt = new Integer(msgMonth).intValue() - 1;
        int msgDayInt = new Integer(msgDay).intValue();
        int msgYearInt = new Integer(msgYear).intValue();
        // msgDate starts as the current time, so only month, day and year are replaced and the
        // time of day stays as now.
        msgDate.setMonth(msgMonthInt);
        msgDate.setDate(msgDayInt);
        // Date.setYear counts from 1900, so two-digit years below 50 map to the 2000s: "07"
        // becomes 107, which is 2007, and "98" stays 98, which is 1998.
        msgDate.setYear(msgYearInt < 50 ? msgYearInt + 100 : msgYearInt);
        if (msgDate.before(ageDate)) {
          // Delete the old headers
          headers[z] = null;
          // Queue it to delete the message
          if (mnum.startsWith("  ")) msgNum = mnum.substring(2);
          else if (mnum.startsWith(" ")) msgNum = mnum.substring(1);
          else msgNum = mnum;
          Integer temp = new Integer(msgNum);
          int messageNumber = temp.intValue();
          toDelete[numToDelete] = messageNumber;  
          numToDelete++;
        }
      }
    }

    // Remove extra parts of the array
    int[] toCommit = new int[numToDelete];
    for (int i=0; i<numToDelete; i++) toCommit[i] = toDelete[i];

    if (numToDelete > 0) {
      try {
        // A failed login is only logged; the deletion loop below then runs only if the mailbox did
        // connect.
        if (!mailbox.getConnected()) {
          // Get a connection to the mail server
          try { mailbox.connect(connection); }
          catch (Exception e) { broker.log(new StringBuffer("->POP3:").append(username).append(":Error logging in:").append(e.toString()).toString()); }
        }
        if (mailbox.getConnected()) {
          int x;
          for (x=0; x<numToDelete; x++) mailbox.deleteMessage(toCommit[x]);
          // Logging out ends the POP3 session, which is when the server commits the deletions; the
          // next session sees the remaining messages renumbered.
          if (mailbox.getConnected()) { 
            try { 
              mailbox.logout(); 
              mailbox.disconnect();
            }
            catch (Exception e2) {
              broker.log(new StringBuffer("->POP3:").append(username).append(":Error logging out after deleting messages:").append(e2.toString()).toString());
            }
          }
        }
        Vector uidlVec = new Vector();
        int attempts = 0;
        // Retries the connection up to ten failed attempts, sleeping 100 ms, then 200 ms and so
        // on, at most 5.5 seconds in total. The counter only rises on failures.
        while (!mailbox.getConnected() && attempts < 10) {
          try { mailbox.connect(connection); }
          catch (Exception e) { attempts++; Thread.currentThread().sleep(100 * attempts); }
        }
        if (mailbox.getConnected()) {
          try {
            // Get the new list of uidl's so we know where they are now
            String[] uidls = mailbox.retrieveMessageIDs();
            for (int i=0; i<uidls.length; i++) { 
              uidlVec.addElement(uidls[i]);
            } 
          } 
          catch (Exception e) { 
            broker.log(new StringBuffer("->POP3:").append(username).append(":Error retrieving message IDs:").append(e.toString()).toString());
          } 
        } 
        for (int z=0; z<numRows; z++) {
          if (headers[z] != null) {
            try {
              parser = new StringTokenizer(headers[z], BOUND);
              parser.nextToken();
              status = parser.nextToken();
              String from = parser.nextToken();
              String subject = parser.nextToken();
              String size = parser.nextToken();
              date = parser.nextToken();
              String uidl = parser.nextToken();
              // A UIDL missing from the list, including when reconnecting failed and the list is
              // empty, gives -1 + 1 = 0, so that row is written with number "  0".
              int newNumber = uidlVec.indexOf(uidl) + 1; 
              String iStr = new Integer(newNumber).toString();
              String newMnum;
              if (newNumber < 10) newMnum = new StringBuffer().append("  ").append(iStr).toString();
              else if (newNumber < 100) newMnum = new StringBuffer().append(" ").append(iStr).toString();
              else newMnum = iStr;
              StringBuffer nextHeader = new StringBuffer();
              nextHeader.append(newMnum); // Append the message number
              nextHeader.append(BOUND);
              nextHeader.append(status); // Append the status
              nextHeader.append(BOUND);
              nextHeader.append(from);
              nextHeader.append(BOUND);
              nextHeader.append(subject);
              nextHeader.append(BOUND);
              nextHeader.append(size);
              nextHeader.append(BOUND);
              nextHeader.append(date);
              nextHeader.append(BOUND);
              nextHeader.append(uidl); // Append the UIDL
              headers[z] = nextHeader.toString();
            } 
            catch (Exception e) {  } 
          } 
        } 

      }
      catch (Exception e) {
        broker.log(new StringBuffer("->POP3:").append(username).append(":Error deleting messages on close:").append(e.toString()).toString());
      }
    }

    try {
      // For mailboxName "Inbox" this is the Inbox.mbx file that the getCachedHeaders methods read.
      String filePath = new StringBuffer().append(userDirPath).append(SEP).append(mailboxName).append(".mbx").toString();
      File mboxFile = new File(filePath);
      // Names such as "../x" resolve outside the user directory and are refused before the
      // existing file is deleted.
      if (!isInsideDir(new File(userDirPath), mboxFile)) {
        throw new IOException("Mailbox name points outside the user directory: " + mailboxName);
      }
      // The file is deleted and rewritten from scratch; rows set to null above are left out.
      mboxFile.delete();
      PrintStream out = new PrintStream(new FileOutputStream(mboxFile));
      int numHeaders = headers.length;
      for (int x=0; x<numHeaders; x++) {
        if (headers[x] != null) out.println(headers[x]);
      }
      out.close();
    }
    catch (Exception e) {
      broker.log(new StringBuffer("->POP3:").append(username).append(":Error saving headers:").append(e.toString()).toString());
    }
  }

  /**
   * True only when msgNum is within the server's count and the server's UIDL for it equals uidl. A
   * null uidl throws inside the try and yields false.
   */
  public boolean verifyMessage(String suppliedPassword, int msgNum, String uidl)
  {
    if (!password.equals(suppliedPassword)) return false;

    boolean verified;

    try {
      if (!mailbox.getConnected()) mailbox.connect(connection);

      int numTotal = mailbox.retrieveNumberOfMessages();
      if (numTotal < msgNum) {
        verified = false;
      } 
      else {
        String testUidl = mailbox.retrieveMessageID(msgNum);
        if (uidl.equals(testUidl)) verified = true;
        else verified = false;
      }
    }
    catch (Exception e) { 
      broker.log(new StringBuffer("->POP3:").append(username).append(":Error verifying message ID:").append(e.toString()).toString());
      verified = false;
    }

    return verified;
  }

  /**
   * Reads Inbox.mbx line by line into the shared headers cache, replacing any earlier contents. A
   * missing or unreadable file sets the cache to null and returns null.
   */
  public String[] getCachedHeaders(String suppliedPassword)
  {
    if (!password.equals(suppliedPassword)) return null;

    File headersFile = new File(userDirPath, "Inbox.mbx");
    DataInputStream in;
    String nextLine;
    Vector headerVec = new Vector();

    try {
      in = new DataInputStream(new FileInputStream(headersFile));
      while ((nextLine = in.readLine()) != null) {
        headerVec.addElement(nextLine);
      }
      in.close();
      int numHeaders = headerVec.size();
      headers = new String[numHeaders];
      for (int x=0; x<numHeaders; x++) {
        headers[x] = (String)headerVec.elementAt(x);
      }
    } 
    catch (Exception e) {
      headers = null;
    }

    return headers;
  }

  /**
   * Loads the cache only if it is still null, then picks rows by message number, one-based. The
   * result has one slot per entry in msgs, and slots past the cached rows stay null. For example,
   * msgs {2, 5} with three cached rows gives {row 2, null}.
   */
  public String[] getCachedHeaders(String suppliedPassword, int[] msgs)
  {
    if (!password.equals(suppliedPassword)) return null;

    if (headers == null) {
      try 
      {
        File headersFile = new File(userDirPath, "Inbox.mbx");
        Vector headerVec = new Vector();
        DataInputStream in;
        int numHeaders = 0;
        in = new DataInputStream(new FileInputStream(headersFile));
        String nextLine;
        while ((nextLine = in.readLine()) != null) {
          headerVec.addElement(nextLine);
        }
        in.close();
        numHeaders = headerVec.size();
        headers = new String[numHeaders];
        for (int x=0; x<numHeaders; x++) {
          headers[x] = (String)headerVec.elementAt(x);
        }
      }
      catch (Exception e) {
        return null;
      }
    }

    String[] partialHeaders = new String[msgs.length];
    if (headers != null) {
      int index = 0;
      // The loop test checks the previous index, so the first out-of-range number ends the loop
      // through the break below.
      for (int z=0; z<msgs.length && index < headers.length; z++) {
        index = msgs[z] - 1;
        if (index >= headers.length) break;
        partialHeaders[z] = headers[index];
      }
    }

    return partialHeaders;
  }

  /**
   * Counts the cached rows, loading them from Inbox.mbx first if needed; -1 means a wrong password
   * or an unreadable file.
   */
  public int getNumberCachedHeaders(String suppliedPassword) 
  {
    if (!password.equals(suppliedPassword)) return -1;

    if (headers == null) {
      try {
        File headersFile = new File(userDirPath, "Inbox.mbx");
        DataInputStream in = new DataInputStream(new FileInputStream(headersFile));
        String nextLine;
        Vector headerVec = new Vector();
        while ((nextLine = in.readLine()) != null) {
          headerVec.addElement(nextLine);
        }
        in.close();
        int numHeaders = headerVec.size();
        headers = new String[numHeaders];
        for (int x=0; x<numHeaders; x++) {
          headers[x] = (String)headerVec.elementAt(x);
        }
        return numHeaders;
      }
      catch (Exception e) {
        return -1;
      }
    }
    else return headers.length;
  }

  public void run() {

  }

  /**
   * Turns a header date into the short column form. It tries RFC822Date first, and falls back to
   * tokenizing "Tue, 5 Mar 1999 13:07:22 -0800" into " 3/05/99  1:07 PM". If both fail, the source
   * text is returned unchanged.
   */
  protected String parseDate(String source) 
  {

    String dayStr;
    String monthStr;
    String yearStr;
    String timeOrigStr;
    String hourStr;
    String minStr;
    String timeStr;
    String wholeDate;
    int dayInt;

    try
    {
      RFC822Date rfc = new RFC822Date(source);
      wholeDate = rfc.toShort();
    }
    catch (Exception e) {
      try 
      {
        // The fallback needs six space-separated tokens: weekday, day, month, year, time and zone.
        // A date without a weekday runs out of tokens and falls through to returning the source.
        StringTokenizer parser = new StringTokenizer(source, " ");
        parser.nextToken();
        dayStr = parser.nextToken();
        monthStr = parser.nextToken();
        yearStr = parser.nextToken();
        // A four-digit year keeps its last two digits, so 1999 becomes "99".
        if (yearStr.length() == 4) yearStr = yearStr.substring(2);
        timeOrigStr = parser.nextToken();
        parser.nextToken();

        StringTokenizer timeParser = new StringTokenizer(timeOrigStr, ":");
        hourStr = timeParser.nextToken();
        minStr = timeParser.nextToken();
        timeParser.nextToken();
        int hour = new Integer(hourStr).intValue();

        StringBuffer timeStrBuffer = new StringBuffer();
        // Converts 24-hour to 12-hour time: 0 becomes "12:mm AM", 12 becomes "12:mm PM", and 13
        // becomes " 1:mm PM". Single-digit hours are padded with a space so the column keeps its
        // width.
        if (hour == 0) { timeStrBuffer.append("12"); timeStrBuffer.append(':'); timeStrBuffer.append(minStr); timeStrBuffer.append(" AM"); }
        else if (hour == 12) { timeStrBuffer.append("12"); timeStrBuffer.append(':'); timeStrBuffer.append(minStr); timeStrBuffer.append(" PM"); }
        else if (hour > 12) { 
          int pmInt = hour - 12;
          if (pmInt < 10) timeStrBuffer.append(' ');
          timeStrBuffer.append(pmInt); timeStrBuffer.append(':'); timeStrBuffer.append(minStr); timeStrBuffer.append(" PM"); 
        }
        else { 
          if (hour < 10) timeStrBuffer.append(' ');
          timeStrBuffer.append(hour); timeStrBuffer.append(':'); timeStrBuffer.append(minStr); timeStrBuffer.append(" AM"); 
        }
        timeStr = timeStrBuffer.toString();

        // Months become right-aligned numbers of two characters; an unknown month name throws and
        // the source text is returned.
        if (monthStr.equalsIgnoreCase("Jan")) monthStr = " 1";
        else if (monthStr.equalsIgnoreCase("Feb")) monthStr = " 2";
        else if (monthStr.equalsIgnoreCase("Mar")) monthStr = " 3";
        else if (monthStr.equalsIgnoreCase("Apr")) monthStr = " 4";
        else if (monthStr.equalsIgnoreCase("May")) monthStr = " 5";
        else if (monthStr.equalsIgnoreCase("Jun")) monthStr = " 6";
        else if (monthStr.equalsIgnoreCase("Jul")) monthStr = " 7";
        else if (monthStr.equalsIgnoreCase("Aug")) monthStr = " 8";
        else if (monthStr.equalsIgnoreCase("Sep")) monthStr = " 9";
        else if (monthStr.equalsIgnoreCase("Oct")) monthStr = "10";
        else if (monthStr.equalsIgnoreCase("Nov")) monthStr = "11";
        else if (monthStr.equalsIgnoreCase("Dec")) monthStr = "12";
        else throw new Exception(); 

        dayInt = new Integer(dayStr).intValue();
        StringBuffer wholeDateBuffer = new StringBuffer();
        wholeDateBuffer.append(monthStr);
        wholeDateBuffer.append('/');
        // The day is zero-padded to two digits, which saveHeaders strips again when parsing the
        // date.
        if (dayInt < 10) wholeDateBuffer.append('0');
        wholeDateBuffer.append(dayInt);
        wholeDateBuffer.append('/');
        wholeDateBuffer.append(yearStr);
        wholeDateBuffer.append(' ');
        wholeDateBuffer.append(timeStr);
        wholeDate = wholeDateBuffer.toString();
      }
      catch (Exception e1) {
        wholeDate = source;
      } 
    }

    return wholeDate; 
  } 

  public boolean authenticate(String username, String password)
  {
    return false;
  }

  public boolean confirm() 
  {
    return true; 
  }

  /**
   * The broker key has the form "JM<user>_<pophost>", for example "JMalice_localhost".
   */
  public void unbind() 
  {
    broker.removeServer(new StringBuffer("JM").append(username).append("_").append(popHost).toString());
  }

  /**
   * The broker is set to null after the first release, so a later unreferenced call, including one
   * after close(), does nothing.
   */
  public void unreferenced() 
  {
    if (broker != null) {
      logout();
      broker.subtractOne();
      broker.output(new StringBuffer("Expired client for '").append(username).append("'.").toString()); 
      broker = null;
    } 
  } 

  /**
   * Releases the mailbox and informs the broker directly, without waiting for RMI to find the
   * object unreferenced.
   */
  public void close()
  {
    logout(); 
    broker.subtractOne();
    broker.output(new StringBuffer("Expired client for '").append(username).append("'.").toString()); 
    broker = null;
  }

  /**
   * Ends the POP3 session, which commits any pending deletions, and then drops the connection;
   * errors are only logged.
   */
  public void logout()
  {
    if (mailbox.getConnected()) { 
      try { 
        mailbox.logout(); 
        mailbox.disconnect();
      }
      catch (Exception e2) {
        broker.log(new StringBuffer("->POP3:").append(username).append(":Error logging out:").append(e2.toString()).toString());
      }
    }
  }

  protected void finalize() throws IOException {
  }

  /**
   * Debug mode also reaches the SMTP mailboxes created later in sendMail, since they read the same
   * flag.
   */
  public void debug() {
    DEBUG = true;
    mailbox.setDebugMode(DEBUG);
  }

  // Returns true if the file lies within the given directory.
  private boolean isInsideDir(File dir, File file) throws IOException
  {
    // Canonical paths resolve "..", "." and symbolic links before comparing. The appended
    // separator keeps "/a/bc" from matching "/a/b", and the directory itself does not count as
    // inside.
    String dirPath = dir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    return filePath.startsWith(dirPath + File.separator);
  }

  // Gets a token from the supplied string at the specified token index
  // using the specified delimiter.
  private String retrieveToken(String string, String token, int tokenNumber)
  {
    // Returns token number tokenNumber, counting from 1, or the last token when there are fewer,
    // or "" when there are none: ("a: b; c", ":;", 2) gives " b".
    String tempToken ="";
    StringTokenizer tokenString = new StringTokenizer(string.trim(), token);
    int tokenCount = 0;
    while (tokenString.hasMoreTokens() && tokenNumber > tokenCount) {
      tempToken = tokenString.nextToken();
      tokenCount++;
    } 
    return tempToken;
  }

  // Decodes the supplied string with the specified encoding
  private String decodeString(String source, String encoding)
  {
    // Matches "base64" and "quoted-printable" after trimming and lower-casing. A base64 failure,
    // or any other encoding name, returns null so callers keep the undecoded text.
    String decoded = null;

    if (encoding.trim().toLowerCase().equals("base64")) {
      try { 
        JSBase64Decoder b64decoder = new JSBase64Decoder();
        decoded = b64decoder.processData(source);
      }
      catch (Exception e) {}
    }
    else if (encoding.trim().toLowerCase().equals("quoted-printable")) {
      ByteBuf buf1 = new ByteBuf(source);
      ByteBuf buf2 = new ByteBuf();
      MimeQuotedPrintableDecoder qpDec = new MimeQuotedPrintableDecoder();
      qpDec.translate(buf1, buf2);
      decoded = buf2.toString();
    }

    return decoded;
  }

  /**
   * Checks the sender and every To, Cc and Bcc recipient with MAIL FROM and RCPT TO, then sends
   * RSET to clear that envelope and lets JSSMTPMailbox.sendMail send the message for real. The
   * result is "success" or a string starting with "Error: ".
   */
  public String sendMail(JSMessage message, String fromAddress)
  {   
    String result;

    JSSMTPMailbox smtpMbox = new JSSMTPMailbox();
    try 
    {
      smtpMbox.connect(smtpHost);
      smtpMbox.setDebugMode(DEBUG);
    }
    catch (Exception e) {
      String error = "Error: An internal server error occured.";
      return error; 
    } 

    try
    {
      Vector toVec = message.getToAddressVector();
      Vector ccVec = message.getCCAddressVector();
      Vector bccVec = message.getBCCAddressVector();
      Vector rcptVec = new Vector();
      String next;

      // Verify addresses with the server
      if (toVec != null) {
        int xSize = toVec.size();
        for (int x=0; x<xSize; x++) {
          next = (String)toVec.elementAt(x);
          rcptVec.addElement(next);
        }
      }
      if (ccVec != null) {
        int xSize = ccVec.size();
        for (int x=0; x<xSize; x++) {
          next = (String)ccVec.elementAt(x); 
          rcptVec.addElement(next);
        }
      }
      if (bccVec != null) {
        int xSize = bccVec.size();
        for (int x=0; x<xSize; x++) {
          next = (String)bccVec.elementAt(x);
          rcptVec.addElement(next);
        }
      }

      // A 4xx or 5xx reply to MAIL FROM stops before any RCPT TO is sent, and that reply becomes
      // the error text.
      smtpMbox.sendServerLine(new StringBuffer().append("MAIL FROM: <").append(fromAddress).append(">").toString());
      result = smtpMbox.readServerLine();

      int index = 0;
      int total = rcptVec.size();

      // Stops at the first recipient the server refuses; the error returned quotes that refusal,
      // and later recipients are not checked.
      while (!result.startsWith("4") && !result.startsWith("5") && index < total) {
        smtpMbox.sendServerLine(new StringBuffer().append("RCPT TO: <").append((String)rcptVec.elementAt(index)).append(">").toString());
        result = smtpMbox.readServerLine(); 
        index++;
      } 

      // Clear the SMTP server
      smtpMbox.sendServerLine("RSET");
      smtpMbox.readServerLine();

      // Check for error
      if (result.startsWith("4") || result.startsWith("5")) { 
        String error = new StringBuffer().append("Error: ").append(result).toString();
        try { smtpMbox.disconnect(); } catch (Exception e) { }
        return error; 
      } 

    }
    catch (Exception e) {
      try { smtpMbox.disconnect(); } catch (Exception e2) { }
      String error = "Error: An internal server error occured.";
      return error;
    }

    try {
      // Server command failures and I/O failures during the real send are reported with different
      // messages.
      smtpMbox.sendMail(message);
      smtpMbox.disconnect();
      result = "success";
    } 
    catch (JSServerCommandException e) {
      String error = "Error: The message could not be sent (Server Command error).";
      return error;
    }
    catch (IOException e) {
      String error = "Error: The message could not be sent (I/O error).";
      return error;
    }

    return result;

  }                                                                                   

  /**
   * Same probe-then-send sequence as the two-argument sendMail, with the receipt type and
   * condition set on the SMTP mailbox before the probe.
   */
  public String sendMail(JSMessage message, String fromAddress, int receiptType, int receiptCond)
  {
    String result;
    JSSMTPMailbox smtpMbox = new JSSMTPMailbox();
    try {
      smtpMbox.connect(smtpHost);
      smtpMbox.setDebugMode(DEBUG);
      smtpMbox.setReceiptType(receiptType);
      smtpMbox.setReceiptCondition(receiptCond);
    }
    catch (Exception e) {
      String error = "Error: An internal server error occured.";
      return error; 
    }

    try {
      Vector toVec = message.getToAddressVector();
      Vector ccVec = message.getCCAddressVector();
      Vector bccVec = message.getBCCAddressVector();
      Vector rcptVec = new Vector();
      String next;

      // Verify addresses with the server
      if (toVec != null) {
        int xSize = toVec.size();
        for (int x=0; x<xSize; x++) {
          next = (String)toVec.elementAt(x);
          rcptVec.addElement(next);
        } 
      }
      if (ccVec != null) {
        int xSize = ccVec.size();
        for (int x=0; x<xSize; x++) {
          next = (String)ccVec.elementAt(x); 
          rcptVec.addElement(next);
        }
      }
      if (bccVec != null) {
        int xSize = bccVec.size();
        for (int x=0; x<xSize; x++) {
          next = (String)bccVec.elementAt(x);
          rcptVec.addElement(next);
        } 
      }

      smtpMbox.sendServerLine(new StringBuffer().append("MAIL FROM: <").append(fromAddress).append(">").toString());
      result = smtpMbox.readServerLine();

      int index = 0;
      int total = rcptVec.size();

      while (!result.startsWith("4") && !result.startsWith("5") && index < total) {
        smtpMbox.sendServerLine(new StringBuffer().append("RCPT TO: <").append((String)rcptVec.elementAt(index)).append(">").toString());
        result = smtpMbox.readServerLine(); 
        index++;
      }
      // Clear the SMTP server
      smtpMbox.sendServerLine("RSET");
      smtpMbox.readServerLine();

      // Check for error
      if (result.startsWith("4") || result.startsWith("5")) { 
        String error = new StringBuffer().append("Error: ").append(result).toString();
        try { smtpMbox.disconnect(); } catch (Exception e) { }
        return error;
      }
    }
    catch (Exception e) {
      try { smtpMbox.disconnect(); } catch (Exception e2) { }
      String error = "Error: An internal server error occured.";
      return error;
    }
    try {
      smtpMbox.sendMail(message);
      smtpMbox.disconnect();
      result = "success";
    } 
    catch (JSServerCommandException e) 
    {
      String error = "Error: The message could not be sent (Server Command error).";
      return error;
    }
    catch (IOException e) {
      String error = "Error: The message could not be sent (I/O error).";
      return error;
    } 
    return result;
  }
}
