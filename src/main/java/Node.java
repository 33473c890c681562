/**
 * Holds an offset and a last-access value, and toString prints both.
 */
public class Node {
  int nodeOffset;
  long lastAccess;
  
  public Node () {
  }
  
  public String toString() {
    return "Node: " + nodeOffset +
    " Last Access: " + lastAccess;
  }
}
