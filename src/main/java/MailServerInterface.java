/*
 * Declares the remote calls a client uses to create an account and to read or save its data by
 * username and password.
 */
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * Defines the methods that are available to the client.
 */
public interface MailServerInterface extends Remote {
  
  public String createAccount(String username, String password, String popHost, String smtpHost) throws RemoteException;
  /**
   * Account data moves as a Hashtable in both directions.
   */
  public Hashtable getAccountData(String username, String password) throws RemoteException;
  public String saveAccountData(String username, String password, Hashtable data) throws RemoteException;
  
}
