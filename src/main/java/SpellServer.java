import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

//------------------------------------------------------------------------
// Multithreaded Server Program
// This class listens for connections on the port socket, accepts them,
// and spawns threads to deal with the active connection
//  program.  Default port is 5317.
//------------------------------------------------------------------------

public class SpellServer extends Thread {

  public static final int DEFAULT_PORT = 5317;
  protected int port; // port used by the daemon
  protected ServerSocket listen_socket; // socket used by the daemon
  /**
   * One index shared by every SpellHandler. main sets it before the server starts.
   */
  protected static SpellIndex index;

  //------------------------------------------------------------------------
  // Report an exception error and exit
  //------------------------------------------------------------------------

  public static void fail (Exception e, String msg) {
    System.err.println (msg + ": " + e);
    System.exit(1);
  }

  /**
   * Create a ServerSocket to listen for connections on; start the thread.
   */
  public SpellServer(int port) {
    // Port 0 selects DEFAULT_PORT. A failed bind exits with status 1 through fail.
    if (port == 0) port = DEFAULT_PORT;
    this.port = port;
    try {
      listen_socket = new ServerSocket(port);
    } catch (IOException e) { fail (e, "Exception creating server socket"); }
    System.out.println("Server: listening on port "+port);
    // The thread starts here, so constructing the object is enough to begin serving.
    this.start();
  }

  /**
   * The body of the server thread.  Loop forever, listening for and
   * accepting connections from clients.  For each connection, 
   * create a SpellHandler thread object to handle communication through
   * the new Socket.
   */
  public void run() {
    // Loop forever, accepting connections

    try {
      while(true) {
        // Each connection gets a SpellHandler that uses the same static index. An accept error
        // ends the process.
        Socket client_socket = listen_socket.accept();
        new SpellHandler(client_socket, index);
      }
    } catch (IOException e) {
      fail (e, "Exception while listening for connections");
    }
  }
  
  //------------------------------------------------------------------------
  // Print usage information for the server program
  //------------------------------------------------------------------------
  private static void printUsage() {
    System.out.println();
    System.out.println("\tUsage:\tjava JSpellServer <-memory> <port>");
    System.exit(0);
  }
  
  /**
   * The main method
   * Parse the port number and start the daemon
   */
  public static void main(String args[]) {
    SpellIndex index=null;
    // The first argument is "-memory" or a port number, and a port number may follow "-memory".
    // Anything else prints usage and exits with status 0.
    if(args.length>=1 && !args[0].matches("[0-9]+")) {
      if("-memory".equals(args[0])) {
        index = new SpellIndex(true);
      } else printUsage();
    } else {
      index = new SpellIndex(false);
      System.out.println("JSpell Server using dictionary file.");
    }
    
    SpellServer.index = index;
    // When no index file exists or it cannot be read, it is built from dict.txt in the working
    // directory before any client is served.
    if (!index.indexReady) {
      System.out.println("Building Dictionary Using 'dict.txt'");
      index.build("dict.txt");
    }
    
    int port = 0;
    // A non-numeric last argument leaves port 0, which maps to DEFAULT_PORT.
    if (args.length >= 1) {
      try {
        port = Integer.parseInt(args[args.length-1]);
      } catch (NumberFormatException e) { port = 0; }
    }

    // Port 99999 runs a self-check instead of serving. Every dictionary word is looked up in upper
    // case, and a dot is printed per exact hit.
    if (port == 99999) {
      try {
        //trace
        int i=0;
        int j=0;
        //ENDTRACE
        
        String[] suggestions = new String[10];

        DataInputStream d = new DataInputStream(new BufferedInputStream(new FileInputStream("dict.txt")));
        String word;
        while (d.available() > 0) {
          word = d.readLine();
          if (index.search(j_util.soundex(word.toUpperCase()), word.toUpperCase(), suggestions)) {
            System.out.print(".");
          }
          //trace
          j++;
          i++;
          //ENDTRACE
        }
        d.close();
        return;
      } catch (Exception e) {
        System.out.println(e);
        e.printStackTrace();
        System.exit(0);
      }
    } else {
      new SpellServer(port);
    }
  }
}
