/**
 * Adds a data string and a next-node offset to Node.
 */
public class Node_D extends Node {
  int nextNodeOffset;
  String dataElement;
  
  public Node_D () {
  }
}
