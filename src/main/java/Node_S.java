/**
 * Adds seven child offsets and a data offset to Node; toString prints the offsets, then each
 * child.
 */
public class Node_S extends Node {
  int child[] = new int[7];
  int dataOffset;
  
  public Node_S () {
  }
  
  public String toString() {
    String s;
    
    s = "Node_S: " + nodeOffset + " Data: " + dataOffset + " Children: ";
    
    for (int i = 0; i < 7; ++i)
      s += Integer.toString(child[i]) + " ";
    
    return s;
  }
}
