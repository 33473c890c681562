/*
 * Declares the RMI calls a client makes on one user's IMAP4 mail server: reading messages, headers
 * and attachments, folder work (select, create, delete, rename, copy), flagging, deleting and
 * undeleting messages, saving messages, and sending mail from a JSMessage. Many calls take the
 * password as their first argument, while the folder, delete and send calls do not. Each method
 * declares RemoteException, so any call can fail in transport.
 */
import COM.elrorio.mailwidgets.JSMessage;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * The remote interface of a per-user IMAP4 mail server (JMImapServer).
 */
public interface ImapMailServer extends Remote {

  public String getErrorMessage() throws RemoteException;
  public int getNumberOfMessages(String pass) throws RemoteException;
  public int getNumberOfNewMessages(String pass) throws RemoteException;
  /**
   * Takes a message number and an expected UIDL and returns a JMessage, which is Serializable so
   * it can cross RMI; getMessages does the same for an array of numbers.
   */
  public JMessage getMessage(String pass, int mailNum, String expectedUidl, boolean att) throws RemoteException;
  public JMessage[] getMessages(String pass, int[] msgs, boolean att) throws RemoteException;
  public boolean writeAttachments(String pass, int mailNum, String expectedUidl) throws RemoteException;
  public void deleteAttachments(String pass, String uidl) throws RemoteException;
  public String getHeader(String pass, int mailNum) throws RemoteException;
  public String getAttachmentData(String pass, int mailNum, int attIndex) throws RemoteException;
  public void cleanup(String pass, int[] m, int mnum, String uidl) throws RemoteException;
  public String[] retrieveMessageIDs(String pass) throws RemoteException;
  public void saveHeaders(String pass, String[] headers, String mailboxName, int daysOld) throws RemoteException;
  public boolean verifyMessage(String pass, int mnum, String uidl) throws RemoteException;
  public String[] getMailboxes() throws RemoteException;
  public String[] getCurrentHeaders(String pass) throws RemoteException;
  /**
   * Two overloads: one also names a mailbox as a String, the other takes only the message number.
   */
  public int deleteMessage(int mailNum, String mbox) throws RemoteException;
  public int deleteMessage(int mailNum) throws RemoteException;
  public String undeleteMessage(int mailNum) throws RemoteException;
  public boolean confirm() throws RemoteException;
  public void unbind() throws RemoteException;
  public int select(String folderPath) throws RemoteException;
  public int create(String newPath) throws RemoteException;
  public int delete(String path) throws RemoteException;
  public int rename(String path, String newPath) throws RemoteException;
  public void copy(int mnum, String destMbox) throws RemoteException;
  public void setMessageStatus(int mnum, String newStatus) throws RemoteException;
  /**
   * The headers go as a Hashtable, a Serializable type, so they are copied to the server side with
   * the call.
   */
  public int saveMessage(String destBox, Hashtable headers, String body, boolean draft) throws RemoteException;
  public void emptyTrash() throws RemoteException;
  public void close() throws RemoteException;
  public String getRoot() throws RemoteException;
  /**
   * The JSMessage is Serializable and so passed by copy; the second overload adds the receipt type
   * and receipt condition as ints.
   */
  public String sendMail(JSMessage message, String fromAddress) throws RemoteException;
  public String sendMail(JSMessage message, String fromAddress, int receiptType, int receiptCond) throws RemoteException;
}
