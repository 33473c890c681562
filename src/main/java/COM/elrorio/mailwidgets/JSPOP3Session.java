package COM.elrorio.mailwidgets;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 *	<P> This class should be used in order to establish a POP3 session.<BR>
 *				  This implementation provides a standard POP3 session.<BR>
 *<BR>
 */	

public class JSPOP3Session 
        implements JSPOP3SessionInterface, Serializable {
    
  // Variables //
  
  private transient Socket socket;
  private transient DataInputStream streamIn;
  private transient PrintStream streamOut;
  private String line;
  private String mailbox;
  
  /**
   * The state stays NONE until a server greeting has been read; login requires AUTHORIZATION or
   * UPDATE.
   */
  private int state = NONE;
  private String hostName;
  private String userName;
  private transient String password; // never written to a serialized stream
  
  private boolean debug = false;
  
  // Methods //
  
  /**
   * <P>PURPOSE: Used to instantiate the class via constructor<BR>
   *<BR>
   */
  
  public JSPOP3Session() {}
  
  /**
   * <P>PURPOSE: Create a session, connect and login using the given connection information<BR>
   *	PARAMETERS: connection - host name, user name and password<BR>
   *<BR>
   */
  
  public JSPOP3Session(JSConnection connection) 
          throws IOException{
    try {
      connect(connection);
    } catch (IOException e) {
      // the object is lost to the caller, so its socket is closed here
      if (socket != null) socket.close();
      throw e;
    }
  }
  
  /**
   * <P>PURPOSE: Read the persistent object<BR>
   *	PARAMETERS: s - The ObjectInputStream<BR>
   *	RETURNS: None<BR>
   *	THROWS: Exception - on failure to read persistent object<BR>
   *<BR>
   */ 
    
  private void readObject(ObjectInputStream s) 
          throws Exception {
    s.defaultReadObject();
    
    // Deserializing reconnects when a host name was saved, so reading the object opens a socket,
    // and any IOException propagates out of readObject.
    if (hostName != null)
      connect(hostName);
    if ((userName) != null && (password != null))
      login (userName, password);
  }
  
  /**
   * <P>PURPOSE: Connect to the POP3 mail server specified<BR>
   *<BR>
   *	PARAMETERS: connection - contains POP3 connection information which 
   *		                   		    when applied to a POP3 mail session will establish <BR>
   *					              successful server connection 
   *	RETURNS: 1 on success<BR>
   *	THROWS: 	JSServerCommandException - server command error<BR>
   *				           	JSSessionStateException - invalid session state
   *<BR>
   */	
   
  public int connect(JSConnection connection)
          throws IOException{
    connect(connection.hostName);
    login (connection.userName, connection.password);
    
    return 1;
  }
  
  /**
   * <P>PURPOSE: Connect to the POP3 mail server specified<BR>
   *<BR>
   *	PARAMETERS: hostName - POP3 mail host name
   *	RETURNS: 1 on success<BR>
   *	THROWS: 	JSServerCommandException - server command error<BR>
   *<BR>
   */	
  
  public int connect(String hostName)
          throws IOException {
    // Any earlier socket is closed first, so calling connect twice does not leave the old
    // connection open.
    if (socket != null) socket.close();
    socket = new Socket(hostName, POP3port);
    streamIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    streamOut = new PrintStream(socket.getOutputStream());
    
    // A null read means the greeting could not be read. The new socket is closed before throwing,
    // and state and hostName keep their previous values.
    if((line = readServerLine()) == null) {
      socket.close();
      throw new JSServerCommandException(line);
    }
    
    state = JSPOP3SessionInterface.AUTHORIZATION;
    this.hostName = hostName;
    
    return 1;
  }
  
  /**
   * <P>PURPOSE: Connect to the POP3 mail server specified<BR>
   *<BR>
   *	PARAMETERS: address - POP3 hostAddress that has a socket to connect to
   *	RETURNS: 1 on success<BR>
   *	THROWS: 	JSServerCommandException - server command error<BR>
   *<BR>
   */	
  
  public int connect(InetAddress address)
          throws IOException {
    return connect(address.getHostName());
  }
  
  /**
   * <P>PURPOSE: Login to the POP3 mail server with specified authentication information<BR>
   *<BR>
   *	PARAMETERS: userName - user name<BR>
   *				password - user password for server authentication
   *	RETURNS: 1 on success<BR>
   *	THROWS: 	JSServerCommandException - server command error<BR>
   *				           	JSSessionStateException - invalid session state
   *<BR>
   */	
   
  public int login(String userName, String password)
          throws IOException {
    // Login from NONE (not connected) or from TRANSACTION (already logged in) throws before
    // anything is sent.
    if ((state != JSPOP3SessionInterface.AUTHORIZATION) && (state != JSPOP3SessionInterface.UPDATE))
      throw new JSSessionStateException("AUTHORIZATION or UPDATE");
    
    sendServerLine("USER " + userName);
    
    if((line = readServerLine()) == null)
      throw new JSServerCommandException("Invalid Username " + line);
    
    // Only the first three characters are compared, so "+OK Welcome" passes and "-ERR" fails. A
    // line shorter than three characters returns false rather than throwing.
    if(line.regionMatches(0, "+OK", 0, 3)) {
      sendServerLine("PASS " + password);
      
      if((line = readServerLine()) == null)
        throw new JSServerCommandException("Invalid Password " + line);
      
      if(line.regionMatches(0, "+OK", 0, 3)) {
        // Credentials are kept only after the server accepts PASS.
        this.state = JSPOP3SessionInterface.TRANSACTION;
        this.userName = userName;
        this.password = password;
      } else throw new JSServerCommandException("Invalid Password " + line);
    } else throw new JSServerCommandException("Invalid Username " + line);
    
    return 1;
  }
  
  /**
   * <P>PURPOSE: Logout of the POP3 mail server<BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: 1 on success<BR>
   *	THROWS: 	IOException - no server response or connection error<BR>
   *<BR>
   */	
  
  public int logout() 
          throws IOException {   
    sendServerLine("QUIT");
    
    // The socket is closed whether or not the QUIT reply arrives.
    if ((line = readServerLine()) == null) {
      disconnect();
      throw(new IOException());
    }
    
    state = JSPOP3SessionInterface.NONE;
    
    disconnect();
    
    return 1;
  }
  
  /**
   * <P>PURPOSE: Disconnect from the POP3 mail server<BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: 1 on success<BR>
   *	THROWS: 	IOException - connection error<BR>
   *<BR>
   */	
  
  public int disconnect()
          throws IOException{
    socket.close();
    
    this.state = JSPOP3SessionInterface.NONE;
    
    return 1;
  }
  
  /**
   * <P>PURPOSE: Send response to POP3 server<BR>
   *<BR>
   *	PARAMETERS: line - response to send<BR>
   *	RETURNS: status - return code indicating success or failure
   *<BR>
   */	
  
  public int sendServerLine(String line)  {
    // Send failures, including a stream that is still null before connect, are printed and
    // reported as -1 instead of thrown.
    try {
      // the password is never echoed in debug output
      if (debug) System.out.println(line != null && line.startsWith("PASS ") ? "PASS ****" : line);
      
      // POP3 commands end in CRLF; println would use the platform line separator instead.
      line = line + "\r\n";
      streamOut.print(line);
      streamOut.flush();
    } catch(Exception e) {
      System.out.println(e);
      return -1;
    }
    
    return 1;
  }

  /**
   * <P>PURPOSE: Read response from POP3 server<BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: response line returned based on previous request or null for
   *             connection error
   *<BR>
   */	
   
  public String readServerLine() {
    line = "";
    
    try {
      // readLine strips the line terminator and returns null at end of stream, so null means
      // either a read error or a closed connection.
      line = streamIn.readLine();
      
      if(debug) System.out.println(line);
    } catch(Exception e) {
      System.out.println(e);
      return null;
    }
    
    return line;
  }
  
  /**
   * <P>PURPOSE: Tokenize a line based on specified delimiters<BR>
   *<BR>
   *	PARAMETERS: string - string to tokenize
   *				token - delimiters for tokenizing
   *				tokenNumber - ordinal identifying token to return
   *	RETURNS: requested token
   *<BR>
   */	
   
  public String retrieveToken(String string, String token,  int tokenNumber)  {
    // Returns the tokenNumber-th token, counting from 1: retrieveToken("+OK 3 120", " ", 2) gives
    // "3". A tokenNumber of 0 or less gives "", and one past the last token gives the last token.
    int tokenCount = 0;
    String tempToken = "";
    StringTokenizer tokenString = new StringTokenizer(string.trim(), token);
    
    while(tokenString.hasMoreTokens() && tokenNumber > tokenCount) {
      tempToken = tokenString.nextToken();
      
      tokenCount ++;
    }
    return tempToken;
  }
  
  /**
   * <P>PURPOSE: Retrieve POP3 session state<BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: state - the session state<BR>
   *<BR>
   */	
  
  public int retrieveState() {
    return state;
  }
  
  /**
   * <P>PURPOSE: Specify POP3 session state<BR>
   *<BR>
   *	PARAMETERS: state - the POP3 session state
   *	RETURNS: None<BR>
   *<BR>
   */	
   
  public void specifyState(int state) {
    // Only AUTHORIZATION through UPDATE (0 to 2) are accepted. NONE and any other value are
    // ignored, so this cannot mark the session disconnected.
    if (!(state < AUTHORIZATION || state > UPDATE)) 
      this.state = state;
    else return;	
  }
  
  /**
   * <P>PURPOSE: Retrieve host name of connected POP3 server<BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: hostName - the host name of the connected POP3 server
   *<BR>
   */	
  
  public String getHostName() {
    return this.hostName;
  }
  
  /**
   * <P>PURPOSE: Retrieve user name for POP3 server authentication<BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: userName - the user name for POP3 server authentication
   *<BR>
   */	
   
  public String getUserName() {
    return this.userName;
  }
  
  /**
   * <P>PURPOSE: Retrieve user password for POP3 server authentication <BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: password - the user password for POP3 server authentication
   *<BR>
   */	
  
  public String getPassword() {
    return this.password;
  }
  
  /**
   * <P>PURPOSE: Retrieve input stream<BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: the input stream
   *<BR>
   */ 
  
  public InputStream retrieveInputStream() {
    return streamIn;
  }
  
  /**
   * <P>PURPOSE: Clear input stream<BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: None
   *<BR>
   */	

  public void clearInputStream() {
    try {
      // Replacing the buffered wrapper discards any bytes already buffered from the server. If the
      // socket stream cannot be obtained, the old stream stays.
      streamIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    } catch (IOException e) {}
  }
  
  /**
   * <P>PURPOSE: Retrieve output stream<BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: the output stream
   *<BR>
   */	
  
  public OutputStream retrieveOutputStream() {
    return streamOut;
  }
  
  /**
   * <P>PURPOSE: Specify debug mode - prints out all the strings sent 
   *				and received from server<BR>
   *<BR>
   *	PARAMETERS: debug - true if debug mode is to be specified<BR>
   *	RETURNS: None<BR>
   *<BR>
   */	

  public void setDebugMode(boolean debug) {
    this.debug = debug;
	}
    
  /**
   * <P>PURPOSE: Retrieve status of debug mode<BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: Whether debug mode specified<BR>
   *<BR>
   */	
  
  public boolean getDebugMode() {
    return debug;
  }
}
