/**
 * Adds 26 child offsets to Node; toString prints the node offset, then each child.
 */
public class Node_R extends Node {
  int child[] = new int[26];
  
  public Node_R () {
  }
  
  public String toString() {
    String s;
    
    s = "Node_R: " + nodeOffset + " Children: ";
    
    for (int i = 0; i < 26; ++i)
      s += Integer.toString(child[i]) + " ";
    
    return s;
  }
}
