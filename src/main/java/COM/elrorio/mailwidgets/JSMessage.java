/*
 * Holds one mail message in memory: a header table, the raw header text, the body text, and
 * attachments kept in two parallel Vectors of names and data plus per-filename type and encoding
 * tables. Every header accessor goes through getHeaderElement or setHeaderElement, which
 * lower-case the name, so lookups through them ignore case. Attachments are read by a 1-based
 * index, but their type and encoding are looked up by filename, so two attachments with the same
 * name share one entry. A decoder object, base64 unless uu is chosen, travels with the message for
 * callers to apply to encoded data.
 */
package COM.elrorio.mailwidgets;

import COM.elrorio.util.encoder.JSBase64Decoder;
import COM.elrorio.util.encoder.JSEncoderDecoderInterface;

import calypso.util.ByteBuf;

import grendel.mime.encoder.MimeUUDecoder;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;

/**
 * A mail message: its headers, text and attachments. Header names are kept in lower case.
 * Message data holds one char per byte.
 */
public class JSMessage implements Serializable {

  private Hashtable header = new Hashtable();
  private String rawHeaders;
  private String messageText = "";

  // Attachments, 1-based through the accessors; type and encoding are keyed by file name
  private Vector attachmentNames = new Vector();
  private Vector attachmentData = new Vector();
  private Hashtable contentTypes = new Hashtable();
  private Hashtable contentEncodings = new Hashtable();

  /**
   * Each message starts with its own boundary, "=_" followed by a random UUID; setMIMEBoundary
   * replaces it.
   */
  private String MIMEBoundary = "=_" + UUID.randomUUID();
  private String altMIMEBoundary;
  private boolean MIMEEncoding = true;
  /**
   * Base64 by default and swapped by setDecoderType; the decoder is not transient, so it is
   * serialized with the message.
   */
  private JSEncoderDecoderInterface decoder = new JSBase64Decoder();
  private int encoderType;

  public JSMessage() {}

  public Hashtable getHeader() {
    return header;
  }

  public void setHeader(Hashtable headerTable) {
    // A null table becomes an empty one, so later lookups never meet null; keys in a supplied
    // table are used as given, so a mixed-case key there is not found by getHeaderElement.
    header = (headerTable == null) ? new Hashtable() : headerTable;
  }

  public String getHeaderElement(String elementName) {
    // The name is lower-cased, so "Subject" and "SUBJECT" reach the same entry.
    return (String) header.get(elementName.toLowerCase());
  }

  public void setHeaderElement(String elementName, String elementData) {
    // Hashtable rejects null, so a null elementData throws NullPointerException instead of
    // clearing the header.
    header.put(elementName.toLowerCase(), elementData);
  }

  public String getRawHeaders() {
    return rawHeaders;
  }

  public void setRawHeaders(String rawHeaders) {
    this.rawHeaders = rawHeaders;
  }

  public String getFromAddress() {
    return getHeaderElement("from");
  }

  public void setFromAddress(String fromAddressString) {
    setHeaderElement("from", fromAddressString);
  }

  public void setToAddress(String toAddressString) {
    setHeaderElement("to", toAddressString);
  }

  public void setSubject(String subjectString) {
    setHeaderElement("subject", subjectString);
  }

  public Vector getToAddressVector() {
    return addressVector("to");
  }

  public Vector getCCAddressVector() {
    return addressVector("cc");
  }

  public Vector getBCCAddressVector() {
    return addressVector("bcc");
  }

  // The comma-separated addresses of a header, trimmed; null when the header is absent
  private Vector addressVector(String name) {
    String value = getHeaderElement(name);
    // An absent header gives null, while a present but blank one gives an empty Vector, so callers
    // must tell the two apart.
    if (value == null)
      return null;
    Vector addresses = new Vector();
    // Splits on every comma; for "a@x, , b@y" the pieces are "a@x", "" and "b@y", and the empty
    // one is dropped below, giving two addresses.
    StringTokenizer tokens = new StringTokenizer(value, ",");
    while (tokens.hasMoreTokens()) {
      String address = tokens.nextToken().trim();
      if (address.length() > 0)
        addresses.addElement(address);
    }
    return addresses;
  }

  public String getMessageText() {
    return messageText;
  }

  public void setMessageText(String messageText) {
    this.messageText = messageText;
  }

  /**
   * Appends an attachment; it is numbered after the ones already held.
   */
  public void setAttachment(String filename, String fileData) {
    // Name and data are appended together, so the same index in both Vectors is always the same
    // attachment.
    attachmentNames.addElement(filename);
    attachmentData.addElement(fileData);
  }

  public void setAttachmentContent(String filename, String contentType, String contentEncoding) {
    // A null argument leaves any earlier entry for this filename unchanged.
    if (contentType != null)
      contentTypes.put(filename, contentType);
    if (contentEncoding != null)
      contentEncodings.put(filename, contentEncoding);
  }

  public int getNumberOfAttachments() {
    return attachmentNames.size();
  }

  public String getAttachmentFilename(int index) {
    // Index 1 is the first attachment; 0 or a value above the count throws
    // ArrayIndexOutOfBoundsException from Vector.elementAt.
    return (String) attachmentNames.elementAt(index - 1);
  }

  public String getAttachmentFileData(int index) {
    return (String) attachmentData.elementAt(index - 1);
  }

  public int getAttachmentFileSize(int index) {
    String data = getAttachmentFileData(index);
    // Since data holds one char per byte, the char count equals the byte count; null data counts
    // as 0.
    return (data == null) ? 0 : data.length();
  }

  public String getAttachmentContentType(String filename) {
    return (String) contentTypes.get(filename);
  }

  public String getAttachmentContentEncoding(String filename) {
    return (String) contentEncodings.get(filename);
  }

  public String getMIMEBoundary() {
    return MIMEBoundary;
  }

  public void setMIMEBoundary(String boundaryString) {
    MIMEBoundary = boundaryString;
  }

  public String getAltMIMEBoundary() {
    return altMIMEBoundary;
  }

  public void setAltMIMEBoundary(String altMIMEBoundary) {
    this.altMIMEBoundary = altMIMEBoundary;
  }

  public boolean getMIMEEncoding() {
    return MIMEEncoding;
  }

  public void setMIMEEncoding(boolean MIMEEncoding) {
    this.MIMEEncoding = MIMEEncoding;
  }

  public JSEncoderDecoderInterface getDecoder() {
    return decoder;
  }

  /**
   * 2 (UU) selects the uudecoder; any other type, such as 1 (BASE64), the base64 decoder.
   */
  public void setDecoderType(int decoderType) {
    // A new decoder object is made on every call, replacing the one held.
    decoder = (decoderType == JSMessageInterface.UU) ? (JSEncoderDecoderInterface) new UUDecoder() : new JSBase64Decoder();
  }

  public void setEncoderType(int encoderType) {
    this.encoderType = encoderType;
  }

  // Decodes uuencoded text through grendel's MimeUUDecoder
  private static class UUDecoder implements JSEncoderDecoderInterface, Serializable {
    /**
     * Wraps the text in a ByteBuf, runs grendel's uudecoder over it once into a second buffer, and
     * returns that buffer as a String; it is Serializable so a message holding it can still be
     * serialized.
     */
    public String processData(String data) throws IOException {
      ByteBuf out = new ByteBuf();
      new MimeUUDecoder().translate(new ByteBuf(data), out);
      return out.toString();
    }
  }
}
