import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * On-disk trie of spelling keys. The file starts with the version string, then a 4-byte int
 * holding logicalOffset. After that come the nodes, addressed by logical offsets counted from
 * baseOffset. The root always sits at logical offset 0, so 0 also means "no child" or "no data" in
 * every stored pointer.
 */
public class SpellIndex {

  boolean locked;
  File indexFile;
  RandomAccess jdx;
  boolean memory;
  boolean indexReady; //true if index has been initiated when built or as loaded from existing file

  public static final String version = "sndspell1.0"+(char)26;

  public static final String defaultName = "SNDSPELL.JDX";
  
  String indexName;         //name of index file
  /**
   * Template of 28 zero bytes. newNode writes one more int after it, so an empty Node_S is 32
   * bytes: seven child offsets plus dataOffset.
   */
  byte[] nullNode = new byte[28];
  /**
   * The version string is 12 characters, so this is 16. Bytes 12..15 hold logicalOffset.
   */
  public static int baseOffset = version.length()+4;  //offset of file past version string
  /**
   * Next free logical offset, which is the current end of data. Every allocation writes at this
   * value and then advances it. writeOffset persists it, so a reopened file keeps appending past
   * the existing nodes.
   */
  int logicalOffset;

  Hashtable nodeBuffer;
  Hashtable dataBuffer;
  int bufferCapacity=5; //max nodes to keep at one time; used to determine when to cull the node buffer
  int dataBufferCap=3; //max number of data nodes to keep at once; used to determine when to cull the data buffer
  int dataBufferLimit=1; //minimum number of buffer runs to keep a node present for
  float totalhits;
  float buffertime;
  int bufferNumber;

  Node_R root;
  boolean verbose;

  public SpellIndex() {
    this(SpellIndex.defaultName, false);
  }

  public SpellIndex(boolean memory) {
    this(SpellIndex.defaultName, memory);
  }

  public SpellIndex(String name, boolean memory) {
    verbose = true;
    locked = false;
    this.memory = memory;
    indexReady = false;
    
    //template for an empty node
    for (int i=0; i<nullNode.length; i++) nullNode[i] = 0;
    
    //An in-memory hashtable of recently used nodes
    //(used to speed up access time for commonly used nodes)
    nodeBuffer = new Hashtable(bufferCapacity);
    dataBuffer = new Hashtable(dataBufferCap);
    totalhits = 0;
    buffertime = 0;

    //open index, set file pointer to end of version string
    indexFile = new File(name);
    // indexReady becomes true only when an existing index file is read. Otherwise build must run
    // before any search.
    if (indexFile.exists()) {
      try {
        if (this.memory) jdx = new RandomAccessMemory(name);
        else jdx = new RandomAccessFileImpl(indexFile, "rw");
        
        //read logical offset
        jdx.seek(baseOffset-4);
        // Resumes appending where the last session stopped.
        logicalOffset = jdx.readInt();
        
        //store root node, read its child offsets into memory
        root = new Node_R();
        root.nodeOffset = 0;

        try {
          jdx.seek(baseOffset);
          // The root holds 26 child offsets, one per letter A-Z. A failure here ends the process.
          for (int i=0; i<26; i++) {
            root.child[i] = jdx.readInt();
          }
          
        } catch (Exception e) {
          System.out.println(e);
          e.printStackTrace();
          System.exit(-1);
        }
        indexReady = true;

      } catch (Exception e) {
        //catch init problems
        System.out.println(e);
        e.printStackTrace();
      }

    } else indexReady = false;

    if (indexReady) indexName = name;
  }

  public final boolean isIndexReady() {
    return indexReady;
  }

  public final void setVerbose(boolean newValue) {
    verbose=newValue;
  }

  public final boolean getVerbose() {
    return verbose;
  }

  //adding this feature means the method will modify baseNode, but the changes will be reflected
  //up the entire tree; so changes at the end of the recursive build trickle up through the calls
  public final boolean add(String origWord, String word, Node_S baseNode) {

    // Consumes one key digit per call; '0' maps to slot 0. When the key is used up, origWord joins
    // this node's data chain.
    if (word.length() > 0) {
      char curchar = word.charAt(0);
      int charval = (int)curchar - (int)'0';

      // The new offset is taken from logicalOffset before newNode advances it. Only then is the
      // parent's single slot written, so the recursive read below finds the node.
      if (baseNode.child[charval]==0) {
        //newNode
        baseNode.child[charval] = logicalOffset;
        this.newNode(baseNode.child[charval]);
        //update base node's reference to this node
        updateNode(baseNode, charval);
      }
      this.add(origWord, word.substring(1), readNode(baseNode.child[charval]));
    }
    else {
      //the node added contains an offset pointer to a Node_D.
      //if duplicate letters (origWord) with this Soundex exist, make a new Node_D on
      //the chain.
      addDataNode(baseNode, origWord);
    }
    return true;
  }

  /**
   * The first key char must be 'A'..'Z' (slots 0..25). The remaining chars go to the Node_S
   * overload. An empty key only rewrites all 26 root slots.
   */
  public final boolean add(String origWord, String word, Node_R baseNode) {
    if (word.length() > 0) { //Process one char at a time; indexing off of integer value of char 'A' to 'Z'
      char curchar = word.charAt(0);
      int charval = (int)curchar - (int)'A';
      if (baseNode.child[charval]==0) {
        //newNode
        baseNode.child[charval] = logicalOffset;
        this.newNode(baseNode.child[charval]);
        //update base node's reference to this node
        this.updateNode(baseNode, charval);
      }
      this.add(origWord, word.substring(1), readNode(baseNode.child[charval]));
    }
    else {
      this.updateNode(baseNode);
    }
    return true;
  }

  /**
   * Used both to append a new node and to rewrite an existing one with a new next pointer. A
   * rewrite keeps the same dataElement, so the node's length and the nodes after it stay in place.
   */
  private final void addNode_D(Node_D node) throws IOException {
    bufferNumber++;
    node.lastAccess = bufferNumber;
    addNode_DBuffer(node);
    jdx.seek(baseOffset+node.nodeOffset);
    jdx.writeUTF(node.dataElement);
    jdx.writeInt(node.nextNodeOffset);
  }

  /**
   * A cache hit returns the shared object and leaves its lastAccess unchanged.
   */
  private final Node_D getNode_D(int offset) throws IOException {
    Node_D resultNode = new Node_D();
    if (dataBuffer.containsKey(new Integer(offset))) {
      resultNode = (Node_D)dataBuffer.get(new Integer(offset));
    }
    else {
      jdx.seek(baseOffset+offset);
      resultNode = new Node_D();
      resultNode.nodeOffset = offset;
      resultNode.dataElement = jdx.readUTF();
      resultNode.nextNodeOffset = jdx.readInt();
      bufferNumber++;
      resultNode.lastAccess = bufferNumber;
      addNode_DBuffer(resultNode);
    }
    return resultNode;
  }

  /**
   * When the cache already holds dataBufferCap entries, this call only culls and the incoming node
   * is not stored. Entries older than bufferNumber - dataBufferLimit are removed. Survivors are
   * renumbered 1..n in enumeration order, and bufferNumber restarts at n. Example: bufferNumber 5
   * with entries at 3, 4 and 5 gives threshold 4. Entry 3 goes, the others become 1 and 2, and
   * bufferNumber becomes 2.
   */
  private final void addNode_DBuffer(Node_D node) {
     if (dataBuffer.size() >= dataBufferCap) {
       //the buffer is full: cull it without adding the node
       Enumeration enumeration = dataBuffer.keys();
       Integer offsetkey;
       Node_D bufferNode;
       int newBufferNumber=0;

       int removed=0;
       while (enumeration.hasMoreElements()) {
         offsetkey = (Integer)enumeration.nextElement();
         bufferNode = (Node_D)dataBuffer.get(offsetkey);
         if (bufferNode.lastAccess < bufferNumber - dataBufferLimit) {
           //remove the buffer
           dataBuffer.remove(offsetkey);
           removed++;
         }
         else {
           //increment the bufferNumber for storage in the bufferNode
           newBufferNumber++;
           bufferNode.lastAccess = newBufferNumber;
         }
       }
       bufferNumber = newBufferNumber;
       return;
     }
     dataBuffer.put(new Integer(node.nodeOffset), node);
   }

  /**
   * Stops on a case-sensitive equal word, so each word is stored once per key. Otherwise a new
   * Node_D goes at logicalOffset, either as the chain head or after the last node. The link is
   * written first so that both refer to the same offset. I/O errors are only printed.
   */
  public final boolean addDataNode(Node_S node, String origWord) {
    try {
      Node_D resultNode = null;
      int nextOffset = node.dataOffset;
      boolean found = false;
      while (nextOffset != 0 && !found) {
        resultNode = getNode_D(nextOffset);
        if (resultNode.dataElement.equals(origWord)) {
          found = true;
        }
        else {
          nextOffset = resultNode.nextNodeOffset;
        }
      }
      if (!found) { //make new data element
        if (node.dataOffset==0) {
          node.dataOffset = logicalOffset;
          node.lastAccess = System.currentTimeMillis();
          updateNode(node);
        }
        else {
          resultNode.nextNodeOffset = logicalOffset;
          addNode_D(resultNode);
        }
        Node_D newNode_D = new Node_D();
        newNode_D.nodeOffset = logicalOffset;
        newNode_D.dataElement = origWord;
        newNode_D.nextNodeOffset = 0;
        addNode_D(newNode_D);
        // A Node_D's length depends on the UTF-encoded word, so the new end is read from the file
        // pointer rather than added.
        logicalOffset = (int)(jdx.getFilePointer() - baseOffset);
        writeOffset();
      }
    } catch (IOException i) {
      System.out.println(i);
    }
    return true;
  }
  
  public boolean remove(String word) {
    return true;
  }

  /**
   * The key's first char picks the root slot, and the following chars must be '0'..'6'. Descent
   * stops at the first digit with no child, so the chain of the deepest existing prefix is
   * searched. Returns true on a case-insensitive exact match. Other words scoring at or above the
   * j_util.eqscore threshold fill suggestions from index 0 until the array is full. Entries past
   * the count found are left as they were. A null or empty key, or a first char outside A-Z,
   * returns false.
   */
  public boolean search(String soundex, String original, String[] suggestions) throws IOException {
    if (soundex == null || soundex.length() == 0) {
      return false;
    }
    char curchar = soundex.charAt(0);
    int charval = (int)curchar - (int)'A';
    int index = 1;
    boolean foundFlag = false;
    if (charval < 0 || charval >= root.child.length || root.child[charval]==0) {
      //silent return false
    }
    else {
      Node_S phonNode = readNode(root.child[charval]);
      //move down tree
      while (index < soundex.length()) {
        // 48 is '0'.
        int digit = (int)soundex.charAt(index)-48;
        if (digit < 0 || digit >= phonNode.child.length || phonNode.child[digit] == 0) {
          break;
        }
        phonNode = readNode(phonNode.child[digit]);
        index++;
      }
      //now see if data node exists and go through list
      if (phonNode.dataOffset!=0) {
        int found = 0;
        Node_D dataNode = getNode_D(phonNode.dataOffset);
        if (dataNode.dataElement.toUpperCase().equals(original.toUpperCase())) {
          //EXACT MATCH
          foundFlag = true;
        }
        else if (j_util.eqscore(dataNode.dataElement, original) >= 0.6000000000000001) {
          if (found < suggestions.length) {
            suggestions[0] = dataNode.dataElement;
            found++;
          }
        }
        // Scanning stops at the first exact match. Suggestions gathered before it stay in the
        // array.
        while (dataNode.nextNodeOffset!=0 && foundFlag==false) {
          dataNode = getNode_D(dataNode.nextNodeOffset);
          if (dataNode.dataElement.toUpperCase().equals(original.toUpperCase())) {
            foundFlag = true;
          }
          else if (j_util.eqscore(dataNode.dataElement, original) >= 0.6000000000000001) {
            if (found < suggestions.length) {
              suggestions[found] = dataNode.dataElement;
              found++;
            }
          }
        }
      }
    }
    return foundFlag;
  }
  
  
  /**
   * Recreates the index from a word list, one word per line, each stored under
   * j_util.soundex(word). Any exception while building ends the process with status 0.
   */
  public final boolean build(String dict) {
    //close and delete the file
    try {
      if (jdx != null) jdx.close();
    } catch (IOException e) {
      System.out.println(e);
    }
    indexFile.delete();
    //trace
    int i=0;
    int j=0;
    //ENDTRACE

    initIndex();

    String word;
    try {
      DataInputStream d = new DataInputStream(new BufferedInputStream(new FileInputStream(dict)));
      while (d.available() > 0) {
        word = d.readLine();
        this.add(word, j_util.soundex(word), root);

        //trace
        if (verbose) {
          j++;
          // While verbose, every 100th word is printed.
          if (++i==100) {
            System.out.println("Word "+j+" "+word); i=0;
          }
        }
        //ENDTRACE
      }
      d.close();
      indexReady = true;
      return true;
    }
    catch (Exception e) {
      System.out.println(e);
      e.printStackTrace();
      System.exit(0);
    }
    return true;
  }

  /**
   * Writes a fresh header: the version, logicalOffset 0, then 26 zero ints for the root at offset
   * 0.
   */
  public final void initIndex() {
    try {
      // build() has just deleted the index file, so both modes write the new index to a new file.
      jdx = new RandomAccessFileImpl(indexFile, "rw");

      //write the version string first
      jdx.seek(0);
      jdx.writeBytes(version);

      logicalOffset=0;  //start at 0 because first write occurs start of baseOffset
      writeOffset();

      root = new Node_R();
      root.nodeOffset = 0;

      try {
        jdx.seek(baseOffset);
        for (int i=0; i<26; i++) {
          jdx.writeInt(0);
        }
        // 26 × 4 = 104, so the first Node_S lands right after the root.
        logicalOffset += 104; //increase the Java offset count
        writeOffset();
      } catch (Exception e) {
        System.out.println(e);
        e.printStackTrace();
        System.exit(-1);
      }
    } catch (Exception e) {
      System.out.println(e);
      e.printStackTrace();
      System.exit(-1);
    }
  }

  public final boolean updateNode(Node_R node, int charval) {
    try {
      // Writes only the one 4-byte slot at node start + charval*4.
      jdx.seek(baseOffset+node.nodeOffset+(charval*4));
      jdx.writeInt(node.child[charval]);
    } catch (Exception e) {
      System.out.println("updateNode: "+e);
      System.out.println(node.toString());
      e.printStackTrace();
      System.exit(-1);
    }
    
    return true;
  }

  public final boolean updateNode(Node_R node) {
    try {
      jdx.seek(baseOffset+node.nodeOffset);
      for (int i=0; i<26; i++) {
        jdx.writeInt(node.child[i]);
      }
    } catch (Exception e) {
      System.out.println("updateNode: "+e);
      System.out.println(node.toString());
      e.printStackTrace();
      System.exit(-1);
    }
    return true;
  }

  public final boolean updateNode(Node_S node, int charval) {
    try {
      jdx.seek(baseOffset+node.nodeOffset+(charval*4));
      jdx.writeInt(node.child[charval]);
    } catch (Exception e) {
      System.out.println("updateNode: "+e);
      System.out.println(node.toString());
      e.printStackTrace();
      System.exit(-1);
    }
    return true;
  }

  /**
   * Same 32-byte layout that readNode expects: seven children, then dataOffset.
   */
  public final boolean updateNode(Node_S node) {
    try {
      jdx.seek(baseOffset+node.nodeOffset);
      for (int i=0; i<7; i++) {
        jdx.writeInt(node.child[i]);
      }
      jdx.writeInt(node.dataOffset);
    } catch (Exception e) {
      System.out.println(e);
      e.printStackTrace();
      System.exit(-1);
    }
    return true;
  }

  /**
   * The caller passes the current logicalOffset. Example: from 104 the node fills bytes 104..135,
   * and logicalOffset becomes 136.
   */
  public final boolean newNode(int offset) {
    //write an empty node at the given logical offset
    try {
      jdx.seek(baseOffset+offset);
      jdx.write(nullNode);
      jdx.writeInt(0);
      logicalOffset+=32; //increase the Java offset count
      writeOffset();
    } catch (Exception e) {
      System.out.println("NEW NODE: "+e);
      e.printStackTrace();
      System.exit(-1);
    }
    return true;
  }

  /**
   * Caches Node_S objects by offset. A hit returns the shared object, so edits made through it
   * show in later reads. A hit also adds the node's idle time to buffertime. When the cache is
   * full, the node just read is not cached. Instead, entries idle for more than twice the average
   * idle time at a hit are dropped and the statistics reset. Example: 4 hits totalling 400 ms give
   * a 200 ms limit. With no hits since the last reset, the limit is 0/0 (NaN) and nothing is
   * dropped. Any read error ends the process.
   */
  public Node_S readNode(int offset) {
    Node_S resultNode;
    //check the buffer
    if (nodeBuffer.containsKey(new Integer(offset))) {
      resultNode = (Node_S)nodeBuffer.get(new Integer(offset));
      totalhits++;
      buffertime += System.currentTimeMillis()-resultNode.lastAccess;
      resultNode.lastAccess = System.currentTimeMillis();
      
    } else { //the node is not in the buffer: read it from the file
      resultNode = new Node_S();
      try {
        jdx.seek(baseOffset+offset);
        for (int i=0; i<7; i++) {
          resultNode.child[i] = jdx.readInt();
        }
        resultNode.dataOffset = jdx.readInt();
        resultNode.nodeOffset = offset;
      } catch (IOException e) {
        System.out.println("READ NODE: "+e);
        System.out.println("Trying to read logical offset "+Integer.toHexString(offset));
        System.out.println("Trying to read actual offset "+Integer.toHexString(baseOffset+offset));
        e.printStackTrace();
        System.exit(-1);
      }
      resultNode.lastAccess = System.currentTimeMillis();
      if (nodeBuffer.size() >= bufferCapacity) { //the buffer is full
        Enumeration e = nodeBuffer.keys();
        Integer offsetkey;
        Node_S bufferNode;
        int removed=0; //for trace
        while (e.hasMoreElements()) {
          offsetkey = (Integer)e.nextElement();
          bufferNode = (Node_S)nodeBuffer.get(offsetkey);
          if ((System.currentTimeMillis() - bufferNode.lastAccess) > ((buffertime/totalhits)*2)) {
            nodeBuffer.remove(offsetkey);
            removed++;
          }
        }
        buffertime = 0;
        totalhits = 0;
        
      } else { //the buffer is not full and the node is not in it
        //simply add it
        nodeBuffer.put(new Integer(offset), resultNode);
      }
    }
    return resultNode;
  }

  /**
   * Stored at bytes 12..15, just before baseOffset.
   */
  public final void writeOffset() {
    try {
      jdx.seek(baseOffset-4);
      jdx.writeInt(logicalOffset);
    } catch (Exception e) {
      System.out.println(e);
      e.printStackTrace();
      System.exit(-1);
    }
  }
}
