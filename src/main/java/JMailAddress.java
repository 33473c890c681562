/**
 * An RFC 822 address as it stands in a From header.
 */
public class JMailAddress {

  String address;

  public JMailAddress(String address) {
    this.address = address;
  }

  /**
   * The display name, from '"Ann Lee" <ann@x>' or 'ann@x (Ann Lee)', or else the bare address.
   * The result holds no tabs, since the servers join header fields with them.
   */
  public String getShort() {
    String s = address.replace('\t', ' ').trim();
    String name = "";
    String bare = s;
    int lt = s.indexOf('<');
    // '>' only counts after '<'; "a>b<c" is taken as a bare address.
    int gt = s.indexOf('>', lt + 1);
    int paren = s.indexOf('(');
    if (lt != -1 && gt != -1) {
      name = s.substring(0, lt);
      bare = s.substring(lt + 1, gt);
    } else if (paren != -1 && s.endsWith(")")) {
      name = s.substring(paren + 1, s.length() - 1);
      bare = s.substring(0, paren);
    }
    name = name.trim();
    // '"Ann Lee" <ann@x>' gives Ann Lee; '<ann@x>' has no name and gives ann@x.
    if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
      name = name.substring(1, name.length() - 1).trim();
    }
    String result = name.length() > 0 ? name : bare.trim();
    // Empty input gives a single space, never an empty string.
    return result.length() == 0 ? " " : result;
  }
}
