import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote interface of the properties server (PropertiesServerImpl), which keeps each user's
 * settings and mailbox header files under users/.
 */
public interface PropertiesServer extends Remote {

  /**
   * Each call goes to the remote properties server, so every method can fail with a
   * RemoteException.
   */
  public JMUserData getUserProps(String username) throws RemoteException;
  public void saveProps(String user, String[] props) throws RemoteException;
  public void saveProps(String user, String[] props, String sigText) throws RemoteException;
  public void saveHeaders(String username, String[] headers, String mailboxName) throws RemoteException;
}
