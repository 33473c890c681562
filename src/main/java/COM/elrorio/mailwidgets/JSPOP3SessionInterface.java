package COM.elrorio.mailwidgets;

import java.io.IOException;

/**
 *	<P> This interface defines the minimum set of methods required for an <BR>
 *				  POP3 session.<BR>
 *<BR>
 */	

public interface JSPOP3SessionInterface 
        extends JSSessionInterface {
  
  // Constants //
  
  /*	 
   *	Port for POP3 connections
   */
  
  public static final int POP3port = 110;
  
  /*	 
   *	POP3 client state constants
   */
      
  public static final int NONE 					= -1; 
  /**
   * The states must stay contiguous, with AUTHORIZATION lowest and UPDATE highest, because
   * specifyState accepts a value by range. NONE lies below that range, so specifyState never
   * accepts it.
   */
  public static final int AUTHORIZATION = 0;
  /**
   * TRANSACTION is entered only after the server accepts PASS in login.
   */
  public static final int TRANSACTION   = 1; 
  public static final int UPDATE        = 2;
  
  /* 		
   *	POP3 client state range constants
   */
  
  public static final int minState = AUTHORIZATION;
  /**
   * minState and maxState are the same bounds that specifyState checks: 0 to 2.
   */
  public static final int maxState = UPDATE;
  
  // Methods //
  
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
   
  public int login(String userName, String Password)
          throws IOException;
  
  /**
   * <P>PURPOSE: Logout of the POP3 mail server<BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: 1 on success<BR>
   *	THROWS: 	IOException - no server response or connection error<BR>
   *<BR>
   */	
  
  public int logout()
          throws IOException;
  
  /**
   * <P>PURPOSE: Retrieve POP3 session state<BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: state - the session state<BR>
   *<BR>
   */	
  
  public int retrieveState();
  
  /**
   * <P>PURPOSE: Specify POP3 session state<BR>
   *<BR>
   *	PARAMETERS: state - the POP3 session state
   *	RETURNS: None<BR>
   *<BR>
   */	
  
  public void specifyState(int state);
  
  /**
   * <P>PURPOSE: Retrieve host name of connected POP3 server<BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: hostName - the host name of the connected POP3 server
   *<BR>
   */	
  
  public String getHostName();
  
  /**
   * <P>PURPOSE: Retrieve user name for POP3 server authentication<BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: userName - the user name for POP3 server authentication
   *<BR>
   */	
  
  public String getUserName();
  
  /**
   * <P>PURPOSE: Retrieve user password for POP3 server authentication <BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: password - the user password for POP3 server authentication
   *<BR>
   */	
  
  public String getPassword();
  
  /**
   * <P>PURPOSE: Clear input stream<BR>
   *<BR>
   *	PARAMETERS: None
   *	RETURNS: None
   *<BR>
   */	
  
  public void clearInputStream();
}
