package COM.elrorio.mailwidgets;

import COM.elrorio.util.encoder.JSEncoderDecoderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This interface defines the 'message' object.
 */

public interface JSMessageInterface {

    public static final int MIME = 1;
    public static final int BASE64 = 1;
    /**
     * UU and BINHEX follow BASE64, so the coding codes run from 1 to 3.
     */
    public static final int UU = 2;
    public static final int BINHEX = 3;

    /**
     * getHeaderElement method.
     */
    public String getHeaderElement(String elementName);

    /**
     * setHeaderElement method.
     */
    public void setHeaderElement(String elementName, String elementData);

    /**
     * setHeader method.
     */
    public void setHeader(Hashtable headerTable);

    /**
     * getHeader method.
     */
    public Hashtable getHeader();


    /**
     * getFromAddress method.
     */
    public String getFromAddress();

    /**
     * getSubject method.
     */
    public String getSubject();

    /**
     * getDate method.
     */
    public String getDate();

    /**
     * getToAddress method.
     */
    public String getToAddress();

    /**
     * getReplyToAddress method.
     */
    public String getReplyToAddress();

    /**
     * getCCAddress method.
     */
    public String getCCAddress();

    /**
     * getBCCAddress method.
     */
    public String getBCCAddress();

    /**
     * getToAddressVector method.
     */
    public Vector getToAddressVector();

    /**
     * getReplyToAddressVector method.
     */
    public Vector getReplyToAddressVector();

    /**
     * getCCAddressVector method.
     */
    public Vector getCCAddressVector();

    /**
     * getBCCAddressVector method.
     */
    public Vector getBCCAddressVector();

    /**
     * setFromAddress method.
     */
    public void setFromAddress(String fromAddressString);

    /**
     * setSubject method.
     */
    public void setSubject(String subjectString);

    /**
     * setDate method.
     */
    public void setDate();

    /**
     * setDate method.
     */
    public void setDate(String dateString);

    /**
     * setToAddress method.
     */
    public void setToAddress(String toAddressString);

    /**
     * setReplyToAddress method.
     */
    public void setReplyToAddress(String replyAddressString);

    /**
     * setCCAddress method.
     */
    public void setCCAddress(String ccAddressString);

    /**
     * setBCCAddress method.
     */
    public void setBCCAddress(String bccAddressString);

    /**
     * setToAddress method.
     */
    public void setToAddress(Vector toAddressVector);

    /**
     * setReplyToAddress method.
     */
    public void setReplyToAddress(Vector replyAddressVector);

    /**
     * setCCAddress method.
     */
    public void setCCAddress(Vector ccAddressVector);

    /**
     * setBCCAddress method.
     */
    public void setBCCAddress(Vector bccAddressVector);

    /**
     * getMessageText method.
     */
    public String getMessageText();

    /**
     * setMessageText method.
     */
    public void setMessageText(String messageText);

    /**
     * appendMessageText method.
     */
    public void appendMessageText(String messageText);

    /**
     * getAttachmentFilename method.
     */
    public java.util.Enumeration getAttachmentFilename();

    /**
     * getAttachmentFileData method.
     */
    public java.util.Enumeration getAttachmentFileData();

    /**
     * getAttachmentFileSize method.
     */
    public int getAttachmentFileSize(int index);

    /**
     * getAttachmentFilename method.
     */
    public String getAttachmentFilename(int index);

    /**
     * getAttachmentFileData method.
     */
    public String getAttachmentFileData(int index);

    /**
     * setAttachment method.
     */
    public void setAttachment(String filename, String fileData);

    /**
     * setAttachmentContent method.
     */
    public void setAttachmentContent(String contentType, String contentEncoding, String contentData);

    /**
     * getAttachmentContentType method.
     */
    public String getAttachmentContentType(String messagePart);

    /**
     * getAttachmentContentEncoding method.
     */
    public String getAttachmentContentEncoding(String messagePart);

    /**
     * getNumberOfAttachments method.
     */
    public int getNumberOfAttachments();

    /**
     * clearAttachments method.
     */
    public void clearAttachments();

    /**
     * getToken method.
     */
    public String getToken(String tokenLine, String tokenDeliminator, int tokenNumber);

    /**
     * setDecoder method.
     */
    public void setDecoder(JSEncoderDecoderInterface decoder);

    /**
     * setDecoderType method.
     */
    public void setDecoderType(int decoderType);

    /**
     * setEncoderType method.
     */
    public void setEncoderType(int encoderType);

    /**
     * setEncoder method.
     */
    public void setEncoder(JSEncoderDecoderInterface encoder);

    /**
     * getDecoder method.
     */
    public JSEncoderDecoderInterface getDecoder();

    /**
     * getEncoder method.
     */
    public JSEncoderDecoderInterface getEncoder();

    /**
     * getDecoderType method.
     */
    public int getDecoderType();

    /**
     * getEncoderType method.
     */
    public int getEncoderType();

    /**
     * setMIMEBoundary method.
     */
    public void setMIMEBoundary(String boundaryString);

    /**
     * getMIMEBoundary method.
     */
    public String getMIMEBoundary();

    /**
     * encodeAttachment method.
     */
    public void encodeAttachment(InputStream inputStream, OutputStream outputStream, String encodingType) throws IOException;

    /**
     * decodeAttachment method.
     */
    public String decodeAttachment(String encodedString) throws IOException;

    /**
     * getMIMEEncoding method.
     */
    public boolean getMIMEEncoding();

    /**
     * setMIMEEncoding method.
     */
    public void setMIMEEncoding(boolean MIMEEncoding);

}
