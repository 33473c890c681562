import java.io.Serializable;
import java.util.Hashtable;

/**
 * A message as the per-user mail servers hand it to their clients: the text and HTML bodies,
 * the headers, the UIDL and the attachments' names, URLs, sizes and kinds.
 */
public class JMessage implements Serializable {

  String body;
  String htmlBody;
  String rawHeaders;
  /**
   * Lookups lower-case the name, so keys must be stored in lower case to be found.
   */
  Hashtable headers;
  String uidl;
  int numAtts;
  String[] attNames;
  String[] attUrls;
  int[] attSizes;
  /**
   * The count and the arrays are set separately; nothing here keeps numAtts equal to the arrays'
   * lengths.
   */
  boolean[] attIsMessage;

  public JMessage() {
  }

  public void setBody(String body) { this.body = body; }
  public String getBody() { return body; }

  public void setHtmlBody(String htmlBody) { this.htmlBody = htmlBody; }
  public String getHtmlBody() { return htmlBody; }

  public void setRawHeaders(String rawHeaders) { this.rawHeaders = rawHeaders; }

  /**
   * The table and arrays are kept as given, not copied.
   */
  public void setHeaders(Hashtable headers) { this.headers = headers; }

  /**
   * Looks the header up by its lower-case name; null when it is absent.
   */
  public String getHeaderValue(String name) {
    // With no headers set, every name gives null.
    if (headers == null) return null;
    return (String)headers.get(name.toLowerCase());
  }

  public void setUidl(String uidl) { this.uidl = uidl; }

  public void setNumAtts(int numAtts) { this.numAtts = numAtts; }
  public int getNumAtts() { return numAtts; }

  public void setAttNames(String[] attNames) { this.attNames = attNames; }
  public String[] getAttNames() { return attNames; }

  public void setAttUrls(String[] attUrls) { this.attUrls = attUrls; }
  public String[] getAttUrls() { return attUrls; }

  public void setAttSizes(int[] attSizes) { this.attSizes = attSizes; }
  public int[] getAttSizes() { return attSizes; }

  public void setAttIsMessage(boolean[] attIsMessage) { this.attIsMessage = attIsMessage; }
  public boolean[] getAttIsMessage() { return attIsMessage; }
}
