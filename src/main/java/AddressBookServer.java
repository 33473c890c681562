import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote interface of the address book server (AddressServer).
 */
public interface AddressBookServer extends Remote {

  /**
   * Each call names the user whose address book it reads or changes, over RMI.
   */
  public void add(String user, String firstName, String lastName, String address) throws RemoteException;
  public String[] getAddresses(String user) throws RemoteException;
  public void remove(String user, String firstName, String lastName, String address) throws RemoteException;
}
