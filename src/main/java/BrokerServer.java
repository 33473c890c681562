/*
 * Declares the calls a client makes over RMI to the broker: checking a user against a POP3 or
 * IMAP4 host, getting a POP or IMAP server as a String, removing a server by name, and counting
 * messages. Every method declares RemoteException, as RMI requires of remote interface methods, so
 * any call can fail in transport.
 */
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote interface of the broker (JMBroker). It authenticates users on a POP3 or IMAP4 host
 * and binds a per-user mail server for them.
 */
public interface BrokerServer extends Remote {

  public String authenticatePop(String user, String password) throws RemoteException;
  /**
   * Same as the two-argument form plus a host string; each authenticate and get...Server call
   * comes in such a pair.
   */
  public String authenticatePop(String user, String password, String newPopHost) throws RemoteException;
  public String authenticateImap(String user, String password) throws RemoteException;
  public String authenticateImap(String user, String password, String newImapHost) throws RemoteException;
  public String getPopServer(String user, String password) throws RemoteException;
  public String getPopServer(String user, String password, String newPopHost) throws RemoteException;
  public String getImapServer(String user, String password) throws RemoteException;
  public String getImapServer(String user, String password, String newImapHost) throws RemoteException;
  /**
   * Takes a name as a String, the type that getPopServer and getImapServer return.
   */
  public void removeServer(String name) throws RemoteException;
  public boolean confirm() throws RemoteException;
  public int getNumThreads() throws RemoteException;
  /**
   * Counts come either for a named mailbox or, in the overloads without one, with no mailbox
   * argument; the new-message count has only a single form.
   */
  public int getNumberOfMessagesPop(String user, String password, String mailbox) throws RemoteException;
  public int getNumberOfMessagesImap(String user, String password, String mailbox) throws RemoteException;
  public int getNumberOfMessagesPop(String user, String password) throws RemoteException;
  public int getNumberOfMessagesImap(String user, String password) throws RemoteException;
  public int getNumberOfNewMessages(String user, String password) throws RemoteException;
}
