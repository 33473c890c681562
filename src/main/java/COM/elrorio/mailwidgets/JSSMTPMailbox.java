package COM.elrorio.mailwidgets;

import COM.elrorio.event.JSEvent;
import COM.elrorio.event.JSMailEvent;
import COM.elrorio.event.JSMailListener;
import COM.elrorio.io.JSFileHandler;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/*************************************************
* Implementation of the JSSMTPMailboxInterface.
* This class opens a session on the SMTP server and allow to send Mail.
*/
public class JSSMTPMailbox implements JSSMTPMailboxInterface, Serializable {
	
//=================================================================
// GLOBAL VARIABLES 
//=================================================================

	 
   	/**
   	 * Refers to the SMTP session.
   	 */
	private JSSMTPSessionInterface session;
	
   	/**
   	 * Refers to the Receipt condition to issue with the message
   	 */
	private int receipt = 0;

   	/**
   	 * Refers to the Receipt type to issue with the message
   	 */
	private int receiptType = 0;
	
   	/**
   	 * Refers to the host name
   	 */
	private String hostName = "" ; 

   	/**
   	 * Refers to the user name connected
   	 */
	private String userName = "";
	
   	/**
   	 * Refers to the connection status
   	 */
	private boolean connected = false ;

   	/**
   	 * Refers to the encoder type
   	 */
	public int encoderType = 0; // By default, NO ENCODER
	
   	/**
   	 * Refers to The debug Mode
   	 */
	private boolean debug = false ; 
	   	
   	/**
   	 * Refers to The Mail listeners
   	 */
	private transient Vector dataListeners;
	

//=================================================================
// CONSTRUCTORS
//=================================================================

    /**
     * Constructs a JSSMTPMailBox
     */
	public JSSMTPMailbox() {}
	
	
	/**
     * Constructs a JSSMTPMailBox with JSConnection Object
     * When a JSConnection object is specified the Mailbox is connected automatically
     */
	public JSSMTPMailbox( JSConnection JSc)throws IOException {
		session = new JSSMTPSession();
		connect(JSc);
	}


//=================================================================
// SMTP METHODS
//=================================================================

	
	/**
   	 * Send a JSMessage
   	 * @return 1 on success, -1 if the server is unavailable
     * @param message MailMessage JSMessage object.
   	 */
	public synchronized int sendMail( JSMessage message  ) throws IOException {
		
		// A dead link gets one reconnect attempt to the last host name; -1 means no commands were
		// sent for this message.
		if (checkConnection() == -1 )
			return -1;
	 	
		int i = 0 ;
		String address = "";
		int numberOfAttachments = message.getNumberOfAttachments(); // return 0 if no attachments.
    	boolean bAttachments = false;
    	String MIMEBoundary = message.getMIMEBoundary(); // gets MIMEBoundary
    	boolean inData = false; // true from the 354 reply until the end-of-data marker is sent
  		
      	
      	if( numberOfAttachments > 0 ) {
      		if(getEncoderType() != 0) 
      			message.setEncoderType(getEncoderType()); // set this mailbox encoder to attachment
			bAttachments = true;
      	}      	
      	
      	try {
      		 
      		// Start sending server commands
      		
   			// MAIL FROM:
			address = message.getFromAddress().trim();
			// trim() runs first, so a null from address raises NullPointerException before this
			// test; either way the outer catch turns it into IOException.
			if (address == null )
				throw new JSServerCommandException("null fromAddress parameter");
			
			address = prepareAddress(address);

			
			// DSN parameters (RET here, NOTIFY on each recipient) are added only when the session
			// reports receipt support and a receipt condition is set; otherwise the plain command
			// is sent.
			if ( (session.retrieveReceiptFlag() && (receipt != 0) ) )
	          	sendServerLine(new StringBuffer( "MAIL FROM: ").append(address).append(" RET=")
		          	.append( retrieveReceiptTypeString() ).toString() );
	      	else
	          	sendServerLine(new StringBuffer( "MAIL FROM: ").append(address).toString() );
	      	
 			// Only the MAIL FROM reply stops the send when it is not 250; recipient replies below
 			// are read but not checked, so a refused recipient does not abort the message.
 			if (readValidatedServerLine(250) == null)
	         	throw new IOException();
	
	
	 		// RCPT TO: 
  			for(i = 0 ; message.getToAddressVector() != null && i < message.getToAddressVector().size() ; i++) {
				address = ((String)message.getToAddressVector().elementAt(i)).trim();
				if (address == null)
					throw new JSServerCommandException("null toAddress parameter");				
				
				address = prepareAddress(address);
			
				if ( (session.retrieveReceiptFlag() && (receipt != 0) ) ) {
	           		sendServerLine(new StringBuffer( "RCPT TO: ").append(address).append(" NOTIFY=")
		           		.append(retrieveReceiptString()).toString() );
	      		}
		      	else {
	           		sendServerLine(new StringBuffer( "RCPT TO: ").append(address).toString() );
	      		}
				readValidatedServerLine(250);
	  		}


			// CCAdresses
  			if (message.getCCAddressVector() != null) {
  				for(i = 0 ; i < message.getCCAddressVector().size() ; i++) {
		    		address = ((String)message.getCCAddressVector().elementAt(i)).trim();
		
					if (address == null)
		     			throw new JSServerCommandException("null CCAddress parameter");
					
					address = prepareAddress(address);
				
					if ( (session.retrieveReceiptFlag() && (receipt != 0) ) ) {
	           			sendServerLine(new StringBuffer( "RCPT TO: ").append(address).append(" NOTIFY=")
		           			.append(retrieveReceiptString()).toString() );
	      			}
		    		else {
	           			sendServerLine(new StringBuffer( "RCPT TO: ").append(address).toString() );
	      			}
				      	
	            	readValidatedServerLine(250);
  				}
  			}


			// BCCAddresses
  			if (message.getBCCAddressVector() != null) {
  				for(i = 0 ; i < message.getBCCAddressVector().size() ; i++) {
	     			address = ((String)message.getBCCAddressVector().elementAt(i)).trim();
	  				
	  				if (address == null)
	  					throw new JSServerCommandException("null BCCAddress parameter");

					address = prepareAddress(address);
		
					if ( (session.retrieveReceiptFlag() && (receipt != 0) ) ) {
	           			sendServerLine(new StringBuffer( "RCPT TO: ").append(address).append(" NOTIFY=")
	           				.append(retrieveReceiptString()).toString() );
	      			}
		   			else {
	           			sendServerLine(new StringBuffer( "RCPT TO: ").append(address).toString() );
	      			}
	      			
	      			readValidatedServerLine(250);
  				}
  			}

		
	 		// Send DATA
	  		sendServerLine("DATA");
	
        	if (readValidatedServerLine(354) == null)			
	         	throw new IOException();
        	inData = true;
	       	

	 		// Send HEADERS
	      	
	      	Enumeration headerKeys = message.getHeader().keys();
	      	// Keys and values are walked in step as two enumerations of the same header table, so
	      	// each value pairs with its key by position.
	      	Enumeration headerValues = message.getHeader().elements();
	
	      	while( headerKeys.hasMoreElements() ) {
	
				String headerKey = (String)headerKeys.nextElement();
				String headerValue = (String)headerValues.nextElement();
	
				// A BCC header is never written into the message body, so blind recipients receive
				// the mail only through their RCPT TO commands.
				if (!headerKey.toUpperCase().equals("BCC"))
		   			sendServerLine(new StringBuffer(unfoldLine(headerKey)).append(": ").append(unfoldLine(headerValue)).toString());
	
	      	}


			// Send Attachments
			// If there are any attachments, try to send them
		   	if( bAttachments && message.getMIMEEncoding() ){
               	// The multipart preamble is written only when there are attachments and MIME
               	// encoding is on; without it, attachments follow the plain text with no boundary
               	// lines.
               	if (message.getHeaderElement("mime-version") == null)
                    message.setHeaderElement("mime-version", "1.0");
                sendServerLine( new StringBuffer("MIME-version: ").append(message.getHeaderElement("mime-version")).toString() );
                sendServerLine( new StringBuffer("Content-Type: multipart/mixed; boundary=\"")
                    .append(MIMEBoundary).append("\"").toString() );
				// The leading CRLF leaves a blank line after the headers before the first
				// boundary; the body text below is then the first MIME part.
				sendServerLine(new StringBuffer("\r\n--").append(MIMEBoundary).toString() );
				sendServerLine("Content-Type: text/plain; charset=us-ascii");
			}

                // Sent for every message, with or without attachments; the CRLF separates it from
                // the preceding headers or part header. A line that starts with '.' gets a second
                // one, so the text cannot end the data early.
                sendServerLine(new StringBuffer("\r\n").append(message.getMessageText().replaceAll("(?md)^\\.", "..")).toString() );


			// Attachments are walked from the highest index down to 1, so they go out in reverse
			// of their numbering.
			for( ; numberOfAttachments > 0 ; numberOfAttachments-- ) {

                String contentType = message.getAttachmentContentType( message.getAttachmentFilename( numberOfAttachments ) );
                String contentEncoding = message.getAttachmentContentEncoding( message.getAttachmentFilename( numberOfAttachments ) );
		     	if ( message.getMIMEEncoding() ){
              		if ((contentType == null) || (contentType.equals("")))
              			contentType = "application/octet-stream";
			        if ((contentEncoding == null))
						contentEncoding = "base64";

					sendServerLine(new StringBuffer( "\r\n--").append(MIMEBoundary).toString() );
					sendServerLine(new StringBuffer("Content-Disposition: attachment;filename=\"")
						.append(unfoldLine(JSFileHandler.getFilenameFromPath(message.getAttachmentFilename( numberOfAttachments ) ) ) ).
					  	append("\"").toString() );
					sendServerLine(new StringBuffer("Content-Type: ").append(unfoldLine(contentType)).append(";name=\"")
						.append(unfoldLine(JSFileHandler.getFilenameFromPath(message.getAttachmentFilename( numberOfAttachments ) ) ) )
					  	.append("\"").toString() );
                    // An empty encoding gets no Content-Transfer-Encoding line.
                    if (!contentEncoding.equals(""))
                        sendServerLine( new StringBuffer("Content-Transfer-Encoding: ").append(unfoldLine(contentEncoding))
			           	    .append("\r\n").toString() );
				}

 		 		// Attachment data already held in the message is streamed as is; otherwise the
 		 		// session reads the named file. Base64 is used whenever MIME is off or the
 		 		// encoding is base64.
 		 		try {
	 		 		if( (message.getAttachmentFileData(numberOfAttachments) != null) &&
	 		 			!message.getAttachmentFileData(numberOfAttachments).equals("" ) ) {
	 		 				
	 		 			if(!message.getMIMEEncoding() || contentEncoding.toLowerCase().equals("base64"))	
	 		 				session.encodeAttachmentForward(true,message,numberOfAttachments);
	 		 			else
							session.encodeAttachmentForward(false,message,numberOfAttachments);
	 		 		} else {
		 		 		if(!message.getMIMEEncoding() || contentEncoding.toLowerCase().equals("base64"))
							session.encodeAttachment(true,message, message.getAttachmentFilename( numberOfAttachments ) );
						else
							session.encodeAttachment(false,message, message.getAttachmentFilename( numberOfAttachments ) );
	 		 		}

		  		} catch(IOException e_encoder) {
              		// An encoding failure fails the send; the message is not delivered without that
              		// attachment's body.
              		throw e_encoder;
		  		}				
		      	sendServerLine("");

      		}
			

			// The closing boundary ends with "--" and is written only when the opening preamble
			// was.
			if( bAttachments && message.getMIMEEncoding() )
				sendServerLine(new StringBuffer( "\r\n--").append(MIMEBoundary).append("--").toString() );
		
			// Send End of Message
			sendServerLine("\r\n.");
			inData = false;
	 		
	 		// A message the server rejects after the data is a failed send.
	 		if (readValidatedServerLine(250) == null)
	         	throw new IOException();
          	
      	} catch( Exception e_name ) {
			// Every failure in the dialogue, including a null address, surfaces as a bare
			// IOException with no message. The open transaction is reset first, so the next send
			// on this mailbox is not refused; inside the data only a new connection ends it.
			if (inData)
				connect(hostName);
			else {
				sendServerLine("RSET");
				readServerLine();
			}
			throw new IOException();
		}
		
		// Listeners hear about the message only after the whole dialogue ran without exception.
		dispatchEvent(new JSMailEvent(this, 18000, message));
		return  1;
		
	}
	
	// Takes the last token containing '@' and wraps it in <>
	private String prepareAddress( String inputAddress ) {

		inputAddress = unfoldLine(inputAddress);
		String newAddress = inputAddress;
		StringTokenizer tokens = new StringTokenizer(inputAddress);

		// Every token containing '@' replaces the previous one, so "A a@x <b@y>" yields <b@y>;
		// with no '@' the unfolded input comes back unbracketed.
		while( tokens.hasMoreTokens() ){
			String temp = tokens.nextToken();
			if( temp.indexOf("@") != -1 ) {
				newAddress = temp;
				if( !newAddress.startsWith("<") ){
					newAddress = new StringBuffer("<").append(newAddress).toString();
				}
				if( !newAddress.endsWith(">") ){
					newAddress = new StringBuffer(newAddress).append(">").toString();
				}
			}
		}

		return newAddress;

    }

	// Keeps a value on a single protocol line
	private static String unfoldLine( String value ) {
		if (value == null)
			return null;
		// CR and LF become spaces so a value cannot end the current protocol line or inject
		// another command or header.
		return value.replace('\r', ' ').replace('\n', ' ');
	}
	

//=================================================================
// IO METHODS
//=================================================================
	


	// Checking host connection;
	private int checkConnection() {

		// NOOP is used as a probe: a null reply means the connection is gone.
		session.sendServerLine("NOOP");
		if (session.readServerLine() == null ) {
      		try {
            	connect( hostName );
		  	} catch( Exception e_name ) {
				return  -1;
		  	}
		  	session.sendServerLine("NOOP");
		  	if (session.readServerLine() == null ) {
				return -1;
			}
	  	}
	   	if(debug)
	   		System.out.println("CONNECTION IS OK");

		return 1;

	}

	/**
     * Connect to the server
     */
    public int connect( JSConnection JSc) throws IOException {
    	// hostName is read straight from the JSConnection field, and the user name is stored only
    	// after connect succeeds.
    	connect( JSc.hostName);
    	userName = JSc.getUserName();
    	return 1;
    }


	/**
     * Connect to the server
     */
    public int connect( String in_strHostname) throws IOException {

    	// The session is created lazily so the no-argument constructor can be followed by connect.
    	if(session == null)
			session = new JSSMTPSession();

		session.connect(in_strHostname);
	  	connected = true;
	  	hostName = in_strHostname;

    return 1;
    }


	/**
     * Connect to the server
     */
    public int connect( InetAddress in_InetAddress ) throws IOException {
		return connect( in_InetAddress.getHostName());
    }

	/**
      * Disconnect the server
      */
    public int disconnect() throws IOException {
		session.disconnect();
		connected = false;
		return 1;
    }


	/**
	 * Send a String line command to the server
	 * @param s String command line to send
	 */
    public int sendServerLine( String s ) {
		if( debug )
			System.out.println(s);
		session.sendServerLine(s);
		return 1;
    }

    
	/**
	 * Receive a String line response from the server
	 * @return string line
	 */
    public String readServerLine() {
		String s = session.readServerLine();

    	if( debug ) {
			if( s != null  )
				System.out.println(s);
			else
		     	System.out.println("Null server response");
    	}
    	return  s;
    }
    

	/**
	 * Receive a String line response from the server
	 * Checking the result with 3 digits code
	 * @return string line
	 */
    public String readValidatedServerLine(int checkCode) {
      	String s = session.readValidatedServerLine(checkCode);

    	if( debug ) {
			if( s != null  )
				System.out.println(s);
			else
		     	System.out.println("Null server response");
    	}

    	return  s;
    }
    
//=================================================================
// SETTERS AND GETTERS FUNCTIONS
//=================================================================

    /**
    * Sets the receipt condition to issue with the message.
    *
    * <p>Valid values are as follows:</p>
    *
    * <table cols=3 border=0 cellpadding=3 cellspacing=3>
    *    <tr><td><b><code>Value</code></b></td><td>&nbsp;</td><td><b><code>Description</code></b></td></tr>
    *    <tr><td><code >JSConstants.ENVRECEIPTFAILURE</code></td><td>&nbsp;</td><td>Default - Notifies the user only if the message failed to be delivered</td></tr>
    *    <tr><td><code>JSConstants.ENVRECEIPTSUCCESS</code></td><td>&nbsp;</td><td>Notifies the user only if the message was successfully delivered</td></tr>
    *    <tr valign=top><td><code>JSConstants.ENVRECEIPTDELAY</code></td><td>&nbsp;</td><td>Notifies the user is the message was delayed</td></tr>
    *    <tr><td><code>JSConstants.ENVRECEIPTNEVER</code></td><td>&nbsp;</td><td>Does not notify the user</td></tr>
    * </table>
    *
    * @param  receipt <code>int</code> value which represents the receipt to issue
    */
    public void setReceiptCondition(int receipt) {
		// Values outside 0..15 fall back to 0, which sends no DSN parameters at all.
		if (receipt < 0 || receipt > 15)
	    	receipt = 0;
		this.receipt = receipt;
    }

	/**
	 * Gets the receipt condition to issue with the message.
	 *
	 *
	 * @return the receipt condition
	 * @see #setReceiptCondition
	 */
	public int getReceiptCondition() { return receipt; }

    /**
    * Sets the receipt type to issue with the message.
    *
    * <p>Valid values are as follows:</p>
    *
    * <table cols=3 border=0 cellpadding=3 cellspacing=3>
    *    <tr><td><b><code>Value</code></b></td><td>&nbsp;</td><td><b><code>Description</code></b></td></tr>
    *    <tr><td><code>JSConstants.ReceiptFullDSN</code></td><td>&nbsp;</td><td>Returns the full message on failure</td></tr>
    *    <tr><td><code>JSConstants.ReceiptHeadersDSN</code></td><td>&nbsp;</td><td>Returns only headers on failure</td></tr>
    * </table>
    *
    * @param  receiptType <code>int</code> value to specify the type of receipt to issue
    */
    public void setReceiptType(int receiptType) {

		// Only 1 (headers) and 0 (full) are kept; anything else becomes 0.
		if ( receiptType != 1 && receiptType != 0)
			receiptType = 0;
		this.receiptType = receiptType;
    }

	/**
	 * Gets the currently set receipt type to issue with the message.
	 *
	 *
	 * @return the receipt type
	 * @see #setReceiptType
	 */
	public int getReceiptType() { return receiptType; }

	
	// Retrieve String format for a receipt issue (any odd value means NEVER)
	private String retrieveReceiptString() {

		// Even values act as bit sets of DELAY 8, FAILURE 4, SUCCESS 2; any odd value means NEVER.
		// Example: 12 gives "DELAY,FAILURE"; 4, 0 and unlisted values give "FAILURE".
		switch ( receipt ) {
			case 2:
				return "SUCCESS";
			case 6:
				return "FAILURE,SUCCESS";
			case 8:
				return "DELAY";
			case 10:
				return "DELAY,SUCCESS";
			case 12:
				return "DELAY,FAILURE";
			case 14:
				return "DELAY,FAILURE,SUCCESS";
			case 1:
			case 3:
			case 5:
			case 7:
			case 9:
			case 11:
			case 13:
			case 15:
				return  "NEVER";
		}

		return "FAILURE";
    }

	// Retrieve String format for a receipt type condition
	private String retrieveReceiptTypeString() {
	
		switch ( receiptType ) {
			case 1:
				return "HDRS";
		}
	
		return "FULL";
	}

    /**
    * Specifies whether debug mode should be turned on
    * @param  debug <code>boolean</code> indicating whether debug mode is turned on or off
    */
    public void setDebugMode(boolean debug)  {
		this.debug = debug;
		// The session may not exist yet; it is then created without this debug flag.
		if (session != null)
	   		session.setDebugMode(this.debug);
    }

    /**
    * Returns whether debug mode is turned on or off
    *
    * @return <code>boolean</code> indicating whether debug mode is on or off
    */
    public boolean getDebugMode() { return debug; }


	/**
	 * Gets the host name
	 *
	 *
	 * @return Host Name
	 */
	public String getHostName() { return hostName; }
	/**
	 * Sets the host name
	 *
	 * @param hostName the host name
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName ;
	}
    /**
    * Sets the user name
    *
    * @param userName <code>String</code> indicating the desired username
    */
    public void setUserName(String userName) {
		this.userName = userName ;
    }

	/**
	 * Gets the user name
	 *
	 *
	 * @see #setUserName
	 */
	public String getUserName() { return userName; }


    /**
    * Sets the connection status.
    * Can be used to connect or disconnect the server
    *
    * @param bCond <code>boolean</code> indicating whether to connect or disconnect the server.
    */
    public void setConnected(boolean bCond) {
	  	try {
	    	if(bCond) {
				// String identity comparison: only the literal empty string is excluded. An open
				// connection is closed first so the host is reconnected fresh.
				if(hostName != null && hostName != "" ) {
		     		if (connected)
						disconnect();
		     		connect(hostName); // Set true
		    	}
	  		}
			else {
				if(connected)
					disconnect();// Set false
			}
	  	} catch (Exception e_name ) {
      		// Connection errors here are printed and swallowed, so the connected flag keeps its
      		// last value.
      		System.out.println(e_name);	
		}
    }

	/**
	 * Gets the connection status
	 *
	 *
	 * @return <code>boolean</code> indicating the connection status of mailbox.
	 * @see #setConnected
	 */
	public boolean getConnected() { return connected; }


    /**
     * Sets the mailbox encoder type to specify how to encode the attachments inside the message.<p>
     *
     * <table cols=3 border=0 cellpadding=3 cellspacing=3>
     * <tr><td>&nbsp;</td><td>&nbsp;</td><td><b><code>Description</code></b></td></tr>
     * <tr><td><code>JSConstants.EncoderNone</code></td><td>&nbsp;</td><td>Does NOT use any conversion algoritm.</td></tr>
     * <tr><td><code>JSConstants.EncoderBinhex40</code></td><td>&nbsp;</td><td>Uses BinHex4.0</td></tr>
     * <tr><td><code>JSConstants.EncoderUuencode</code></td><td>&nbsp;</td><td>Uses UUEncode</td></tr>
     * <tr><td><code>JSConstants.EncoderBase64</code></td><td>&nbsp;</td><td>Uses BASE64 encoding algoritm as 
     * per RFC 1521</td></tr>
     * <tr><td><code>JSConstants.EncoderAutomatic</code></td><td>&nbsp;</td><td>Automatically selects the most
     * appropriate conversion algorithm to base64.</td></tr>
     * </table>
     *
     * @param encoderType <code>int</code> value specifying the encoding algoritm used by the mailbox.
     */
    public void setEncoderType(int encoderType) {
		// Values outside 0..3 fall back to 0, no encoder.
		if(encoderType < 0 || encoderType > 3)
			encoderType = 0;
		this.encoderType = encoderType;
    }

	/**
     * Gets the Encoding algorithm type used by the mailbox when sending attachments.
     * <pre>
     * <table cols=3 border=0 cellpadding=3 cellspacing=3>
     * <tr><td>&nbsp;</td><td>&nbsp;</td><td><b><code>Description</code></b></td></tr>
     * <tr><td><code>JSConstants.EncoderNone</code></td><td>&nbsp;</td><td>Does NOT use any conversion algoritm</td></tr>
     * <tr><td><code>JSConstants.EncoderBinhex40</code></td><td>&nbsp;</td><td>Uses BinHex4.0</td></tr>
     * <tr><td><code>JSConstants.EncoderUuencode</code></td><td>&nbsp;</td><td>Uses UUEncode</td></tr>
     * <tr><td><code>JSConstants.EncoderBase64</code></td><td>&nbsp;</td><td>Uses BASE64 encoding algoritm as per RFC 1521</td></tr>
     * <tr><td><code>JSConstants.EncoderAutomatic</code></td><td>&nbsp;</td><td>Automatically selects the most appropriate conversion algorithm to base64</td></tr>
     * </table>
     * </pre>
     * @see #setEncoderType
     */
    public int getEncoderType()   { return encoderType; }
	

	/**
     * Returns a vector of all extended commands including AUTH
     * @return vector with extended commands
     */		
	public Vector retrieveExtendedCommands() { return session.retrieveExtendedCommands();  }

	/**
	* Returns the login status of the mailbox
	* @return true JSSMTPSession is in an ESMTP logged in state
	*/
	public boolean retrieveESMTPflag()  	 { return session.retrieveESMTPflag(); 		 }

	/**
	* Returns the state of the receipt parameter
	* @return true if JSSMTPSession allows for receipt parameter
	* @see #setReceiptCondition
	*/
	public boolean retrieveReceiptFlag() 	 { return session.retrieveReceiptFlag(); 	 }

					 

//=================================================================
// EVENT HANDLING 
//=================================================================


	/**
     * Dispatches JSEvent events
     * @param jsevent JSEvent to dispatch
     */
	public void dispatchEvent( JSEvent jsevent  ) {
  			if (jsevent instanceof JSMailEvent )
   				processJSMailEvent((JSMailEvent) jsevent);
	}

		/**
     * Process JSMailEvent events
     * @param event JSMailEvent to process
     */
	public void processJSMailEvent(JSMailEvent event){
			notifyJSMailListeners( event );
	}


	/**
     * Adds a JSMailListener
     * @param jsml JSMailListener to add
     */
	public void addJSMailListener ( JSMailListener jsml ) {

  			if (dataListeners == null )
    			dataListeners = new Vector();

  			dataListeners.addElement(jsml);
	}


	/**
     * Removes a JSMailListener
     * @param jsml JSMailListener to remove
     */
    public void removeJSMailListener ( JSMailListener jsml) {

  			if (dataListeners == null )
    			dataListeners = new Vector();

  			dataListeners.removeElement(jsml);
    }


	/*****************************************************
	* Call updateMailSent() for all the listeners.
	*/
    public void notifyJSMailListeners(JSMailEvent event ) {
  			if ( dataListeners == null )
    			dataListeners = new Vector();

  			// A copy is iterated so a listener may add or remove listeners during notification
  			// without disturbing the loop.
  			Vector targets = (Vector) dataListeners.clone();

  			for ( int i=0; i < targets.size(); i++ ) {
    			JSMailListener me = (JSMailListener) targets.elementAt(i);
    			me.updateMailSent(event);
  			}
    }

}
