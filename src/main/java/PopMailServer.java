/*
 * Declares the RMI calls a client makes on one user's POP3 mail server: header lists, cached
 * headers, messages and attachments, deleting messages, rebuilding the mailbox, logging in and
 * out, and sending mail from a JSMessage. Most calls take the password as their first argument.
 * Each method declares RemoteException, so any call can fail in transport.
 */
import COM.elrorio.mailwidgets.JSMessage;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote interface of a per-user POP3 mail server (JMPopServer).
 */
public interface PopMailServer extends Remote {

  public String getErrorMessage() throws RemoteException;
  public int getNumberOfMessages(String suppliedPassword) throws RemoteException;
  public int getNumberOfNewMessages(String suppliedPassword) throws RemoteException;
  public String[] getHeaderList(String suppliedPassword) throws RemoteException;
  /**
   * Same call with an int[] of message numbers added; getCachedHeaders comes in the same pair.
   */
  public String[] getHeaderList(String suppliedPassword, int[] msgs) throws RemoteException;
  /**
   * Returns a JMessage, which is Serializable so it can cross RMI; getMessages does the same for
   * an array of numbers.
   */
  public JMessage getMessage(String suppliedPassword, int msgNum, String uidl, boolean att) throws RemoteException;
  public JMessage[] getMessages(String suppliedPassword, int[] msgs, boolean att) throws RemoteException;
  public boolean writeAttachments(String suppliedPassword, int msgNum, String uidl) throws RemoteException;
  public void deleteAttachments(String suppliedPassword, String uidl) throws RemoteException;
  public void rebuildMailbox(String suppliedPassword) throws RemoteException;
  public String getHeader(String suppliedPassword, int msgNum) throws RemoteException;
  public String getAttachmentData(String suppliedPassword, int msgNum, int attachmentNum) throws RemoteException;
  public void cleanup(String suppliedPassword, int[] msgs, int mnum, String uidl) throws RemoteException;
  public void deleteMessage(String suppliedPassword, int msgNum) throws RemoteException;
  public String[] retrieveMessageIDs(String suppliedPassword) throws RemoteException;
  /**
   * Beside the arguments that the IMAP server's saveHeaders takes, this one adds two strings,
   * readStr and deleteStr.
   */
  public void saveHeaders(String suppliedPassword, String[] headers, String mailboxName, int daysOld, String readStr, String deleteStr) throws RemoteException;
  public boolean verifyMessage(String suppliedPassword, int msgNum, String uidl) throws RemoteException;
  public String[] getCachedHeaders(String suppliedPassword) throws RemoteException;
  public String[] getCachedHeaders(String suppliedPassword, int[] msgs) throws RemoteException;
  public int getNumberCachedHeaders(String suppliedPassword) throws RemoteException;
  /**
   * The only call here that takes a user name; the others name no user.
   */
  public boolean authenticate(String username, String password) throws RemoteException;
  public boolean confirm() throws RemoteException;
  public void unbind() throws RemoteException;
  public void close() throws RemoteException;
  public void logout() throws RemoteException;
  /**
   * The JSMessage is Serializable and so passed by copy; the second overload adds the receipt type
   * and receipt condition as ints.
   */
  public String sendMail(JSMessage message, String fromAddress) throws RemoteException;
  public String sendMail(JSMessage message, String fromAddress, int receiptType, int receiptCond) throws RemoteException;
}
