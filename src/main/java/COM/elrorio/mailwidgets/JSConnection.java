package COM.elrorio.mailwidgets;

/**
 * The host, user name and password that a mailbox or session connects and logs in with.
 */
public class JSConnection {

  public String hostName;
  public String userName;
  public String password;

  /**
   * Stores the values as given; the fields are public, so callers may change them later.
   */
  public JSConnection(String hostName, String userName, String password) {
    this.hostName = hostName;
    this.userName = userName;
    this.password = password;
  }

  public String getHostName() {
    return hostName;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }
}
