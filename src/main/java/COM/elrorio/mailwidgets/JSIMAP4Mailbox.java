package COM.elrorio.mailwidgets;

import COM.elrorio.event.JSEvent;
import COM.elrorio.event.JSMailEvent;
import COM.elrorio.event.JSMailListener;
import COM.elrorio.util.encoder.JSBase64Decoder;

import calypso.util.ByteBuf;

import grendel.mime.encoder.MimeQuotedPrintableDecoder;
import grendel.mime.encoder.MimeUUDecoder;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The JSIMAP4Mailbox class implements the methods represented in the JSIMAP4MailboxInterface.
 */
public class JSIMAP4Mailbox implements JSIMAP4MailboxInterface, Runnable, Serializable { 

	/** The session the mailbox is part of */
	private JSIMAP4SessionInterface session;
	/** The line of text parsed from the server */
	private String line;
	/** MIME Boundary string used by the server when returning data */
	private String mimeBoundary;
	/** Number of messages in the mailbox */
	private int numberOfMessages;
	/** Number of new (unread) messages in the mailbox */
	private int numberOfNewMessages;
	/** Name of the mailbox */
	private String name = "inbox";
	/** Read/Write state of the mailbox */
	private boolean readWriteState = false;
	/** True if this is the selected mailbox */
	private boolean selected = false;
	/** Available flags for messages in the mailbox */
	private String availableFlags[];
	/** True if this mailbox is in mail polling mode */
	private boolean polling = false;
	/** The polling interval */
	private int interval = 600000;
	/** Thread used for polling */
	private Thread poll;
	/** Host name of the IMAP server */
	private String hostName = "";
	/** Login name */
	private String userName = "";
	/** Password */
	private String password = "";
	/** True when the mailbox is connected to the IMAP server */
	private boolean connected = false;
	/** - true when the mailbox is logged into the IMAP server */
	private boolean logged = false;
	/** - true when the polling thread should continue to run */
	private boolean threadContinue = true;
	/** - code required by a suspend request */
	private int codeKey;
	/** Debug mode flag */
	private boolean debug = false;
	/** The end of line condition (CR then LF) */
	private String CRLF = "\r\n";
	/** Object containing the mail event listeners registered with this mailbox */
	private transient Vector dataListeners;

	/**
	 * Creates a mailbox object with default values (inbox not associated with a session).  
	 * An IMAP4 session must be associated with this mailbox. See <I>specifySession</I>.
 	 */
	public JSIMAP4Mailbox() {		
	}

	/**
	 * Creates a mailbox object with the specified name (not associated with an IMAP4 session).  An 
	 * IMAP4 session must be associated with this mailbox. See <I>specifySession</I>.
 	 * @param mailboxName Name of the mailbox
 	 */
	public JSIMAP4Mailbox(String mailboxName) {
		name = mailboxName;
	}

	/**
 	 * Creates a Mailbox object of name "inbox" associated with a new IMAP4 session, 
	 * connected and logged in using the specified connection information. See <I>connect</I>.
	 * @param connection JSConnection object of the IMAP server to connect to, and the user
	 * login information (user name and password).
 	 * @exception IOException if an I/O error occurs
	 */
	public JSIMAP4Mailbox(JSConnection connection) throws IOException {
		// A fresh session is created first so that connect(JSConnection) does not build a second
		// one.
		session = new JSIMAP4Session();
		connect(connection);
	}  
 
	/**
	 * Creates a new IMAP4 Mailbox object of the given name, associated with a new IMAP4
	 * session connected to the specified server and to the specified user. 
	 * @param connection JSConnection object of the IMAP server to connect to, and the user
	 * login information (user name and password).
	 * @param mailboxName Name of the mailbox
	 * @exception IOException if an I/O error occurs
	 */
	public JSIMAP4Mailbox(JSConnection connection, String mailboxName) throws IOException {
		session = new JSIMAP4Session();
		connect(connection);
		// The name is set after login so that select below opens this mailbox rather than "inbox".
		this.name = mailboxName;
 		this.select(this.name,false);
	}
  
	/**
	 * Creates a new Mailbox object of name "inbox" associated with a specified IMAP4 session. 
	 * @param session An IMAP4 session
 	 */
	public JSIMAP4Mailbox(JSIMAP4SessionInterface session) {
		this.session = session;
	}

	/**
	 * Creates a new Mailbox object of the given name and associated with the specified IMAP4 session. 
	 * @param session An IMAP4 session
	 * @param mailboxName The new mailbox's name
 	 */
	public JSIMAP4Mailbox(JSIMAP4SessionInterface session, String mailboxName) {
		this.session = session;
		this.name = mailboxName;
		// The shared session is switched to this mailbox's name on construction.
		session.specifyMailbox(mailboxName);
	}
 
	/**
	 * Constructs and connects a new IMAP4 Session using the specified connection information.
	 * @param connection  JSConnection object of the IMAP server to connect to, and the user
	 * login information (user name and password).
	 * @return 1
	 * @exception IOException if an I/O error occurs
	 * @see JSConnection
	 */ 
	public int connect(JSConnection connection) throws IOException {
		// if session was not specified in constructor, create one from the connection
		if (this.session == null) this.session = new JSIMAP4Session(connection);
		this.connect(connection.getHostName());
		// A refused login closes the connection it opened.
		try {
			this.login(connection.getUserName(),connection.getPassword());
		} catch (IOException e) {
			this.disconnect();
			throw e;
		}
		return 1;
	} 

	/**
	 * Connects to the specified IMAP4 server.
	 * @param hostName String containing the server to connect to.
	 * @return 1
	 * @exception IOException if an I/O error occurs
	 */
	public int connect(String hostName) throws IOException {
		// if the session was not specified in the constructor, create a new JSIMAP4Session
		if (this.session == null) this.session = new JSIMAP4Session();
		// disconnect previous connection and state if already connected
		if (this.connected) {
			this.session.disconnect();
			this.session.specifyState(JSIMAP4SessionInterface.NONE);
			this.connected = false;
			this.logged = false;
			this.selected = false;
		}

		this.session.connect(hostName);
		// server greeted, update state
 		this.connected = true;
		this.hostName = hostName;
		return (1);
	}

	/**
	 * Connects to the specified IMAP4 server.
	 * @param address InetAddress of the IMAP server to connect to
	 * @return 1
	 * @exception IOException if an I/O error occurs
	 */
	public int connect(InetAddress address) throws IOException {
		return (this.connect(address.getHostName()));
	}

	/**
	 * Attempts to log the specified user onto the server.
	 * @param userName The name of the user to be logged in.
	 * @param password The password for the specified user.
	 * @return 1
	 */
	public int login(String userName, String password) throws IOException {
		// make sure IMAP4 session is ready for the LOGIN command
		this.validateState(JSIMAP4SessionInterface.NON_AUTHENTICATED);
		this.session.login(userName, password);

		// Credentials are kept so that checkConnection and unselect can log in again later.
		this.logged = true;
		this.userName = userName;
		this.password = password;
		return 1;
	} 

	/**
	 * Logs the current user out and stops polling.
	 * @return  1
	 * @exception  IOException if an I/O error occurs
	 */
	public int logout() throws IOException {
		// Polling is stopped before LOGOUT so that the poller cannot send commands on a closed
		// session.
		this.pollSuspend(0);
		this.session.logout();
		this.logged = false;
 		this.polling = false;
		this.selected = false;
		this.connected = false;
 		this.poll = null;
		return 1;
 	}

	/**
	 * Disconnects from the IMAP server.
	 * @return  1
	 * @exception  IOException if an I/O error occurs
	 */
	public int disconnect() throws IOException {
		this.pollSuspend(0);
		this.session.disconnect();
		this.connected = false;
 		this.logged = false;
 		this.selected = false;
 		this.polling = false;
 		this.poll = null;
		return 1;
 	}

	/**
	 * Marks the specified message as deleted.
	 * @param messageIndex The index of the message to be deleted.
	 * @return 1 for success or -1 for failure. 
	 */
	public int deleteMessage(int messageIndex) throws IOException {
		// The trailing space ends up inside the parentheses of the STORE command.
		return (this.specifyFlags(messageIndex,"Deleted ",true));
	}

	/**
	 * Unmarks the specified message previously marked as deleted.
	 * @param messageIndex The index of the message to be undeleted.
	 * @return 1 for success or -1 for failure. 
	 */
	public int undeleteMessage(int messageIndex) throws IOException {
		return (this.specifyFlags(messageIndex,"Deleted ",false));
	}

	/**
	 * Removes messages marked for deletion.
	 * @return 1
	 * @exception IOException if an I/O error occurs
	 */
	public int updateMailbox() throws IOException {
		// Polling is suspended before the state check, so a failed check leaves polling stopped
		// until the next command.
		this.pollSuspend(1);
 		// make sure we are in the selected state
		this.validateState(JSIMAP4SessionInterface.SELECTED);
		this.session.sendServerLine("EXPUNGE");

		Vector responses = this.session.readServerLines();
		this.validateServerResponse((String)responses.lastElement());
		updateMailboxImpl();

		this.pollResume(1);
		return 1; 
	}

	/**
	 * Selects this mailbox again and refreshes the message counts and available flags.
	 * @return 1
	 * @exception IOException if an I/O error occurs
	 */
	private int updateMailboxImpl() throws IOException {
		// readWriteState holds the read-only choice (see getReadWriteState), so true reselects
		// with EXAMINE and false with SELECT, matching how the mailbox was opened.
		if (this.readWriteState == true)
			this.session.sendServerLine("EXAMINE " + convertMbox(this.getMailboxName()));
		else this.session.sendServerLine("SELECT " + convertMbox(this.getMailboxName()));

		Vector responses = this.session.readServerLines();
		this.validateServerResponse((String)responses.lastElement());
		// The message count, recent count and flags are refreshed from the untagged
		// EXISTS/RECENT/FLAGS lines of this reply. The poller's new-mail check depends on this
		// refresh.
		this.parseServerResponses(responses);
		this.session.specifyState(JSIMAP4SessionInterface.SELECTED);

		return 1;
	}

	/**
	 * Returns the IMAP RFC-822 style headers of the specified message 
	 * as a Hashtable.  Some IMAP4 servers return the body of the message
	 * along with the header.  To distinguish the header information from
	 * the rest of the message, this method sets the boundary string used
	 * by the IMAP4 server.
	 * @param messageIndex The index of the header being requested.
	 * @return Hashtable of the message header.
	 * @exception IOException if an I/O error occurs
	 */
	public Hashtable retrieveHeader(int messageIndex) throws IOException {
		this.validateState(JSIMAP4SessionInterface.SELECTED);
		this.pollSuspend(2);

		/* create a Hashtable to contain the message header.  the
		keys are the header item names, and the elements are the
		header items themselves. */
		Hashtable header = new Hashtable();
		int index = -1;
		String[] sHeader = new String[2];
		String lastKey = "";
		String nextLine = "";
		this.sendServerLine("FETCH " + messageIndex + " RFC822.header");

		/* get the IMAP4 framework strings and remove them - we are only
		interested in the RFC 822 header information. */
		this.line = this.readServerLine();

		// The loop runs until the tagged completion line, whose second token is "OK". Because
		// validateServerResponse throws on BYE or a tagged BAD/NO, those never end the loop
		// silently.
		while (this.validateServerResponse(this.line) == 1 && !this.session.retrieveToken(this.line, " ", 2).toLowerCase().equals("ok")) {
 			nextLine = this.readServerLine();

			// The untagged "* n FETCH ..." framing line and the closing ")" are skipped so that
			// only header fields reach the table.
			if (!(this.line.startsWith("*")) && !(this.line.equals(")"))) {
				index = this.line.indexOf(':'); // get the index of the first ':' char
				// A line without ':' leaves sHeader holding the previous field. That field is then
				// stored again unchanged.
				if (index != -1) { // if a ':' is found,
					// check if there are continuation lines. If so,
					// concatentate them with a space to the current line.
					while (nextLine.startsWith(" ") || nextLine.startsWith("\t")) {
						this.line = this.line + " " + nextLine.trim();
						nextLine = this.readServerLine();
					}
					// Keys are lower-cased so that lookups such as
					// getHeaderElement("content-transfer-encoding") match any capitalisation the
					// server sends.
					sHeader[0] = this.line.substring(0, index).trim().toLowerCase();
					sHeader[1] = this.line.substring(index + 1, this.line.length()).trim();
				}
				/* Search for the MIME boundary string, which is used to
				denote that the multipart message has been sent. If the
				Content type is Multipart, search for the boundary string
				so we can separate the "multipart" pieces. */
				if (sHeader[0].toLowerCase().startsWith("content-type") && sHeader[1].toLowerCase().startsWith("multipart")) {
					int index2 = sHeader[1].toLowerCase().indexOf("boundary=");
					if (index2 != -1) {
						// For example, multipart/mixed; boundary="XYZ"; type=x and multipart/mixed;
						// boundary=XYZ both give XYZ.
						this.mimeBoundary = this.boundaryValue(sHeader[1], index2 + "boundary=".length());
					}
				}
				lastKey = sHeader[0];
				header.put(sHeader[0], sHeader[1]);
				this.line = nextLine;
			} else this.line = nextLine;
		}
		this.pollResume(2);
		return header;
	}

	/**
	 * Returns the IMAP RFC-822 style headers of the specified message 
	 * as a String, one header line per line.
	 * @param messageIndex The index of the header being requested.
	 * @return String of the message header.
	 * @exception IOException if an I/O error occurs
	 */
	public String retrieveRawHeader(int messageIndex) throws IOException {
		this.validateState(JSIMAP4SessionInterface.SELECTED);
		this.pollSuspend(2);

		/* create a buffer to contain the raw message header lines */
		StringBuffer headerBuffer = new StringBuffer();
		String nextLine = "";
		this.sendServerLine("FETCH " + messageIndex + " RFC822.header");

		/* get the IMAP4 framework strings and remove them - we are only
		interested in the RFC 822 header information. */
		this.line = this.readServerLine();
		boolean done = false;
 		while (this.validateServerResponse(this.line) == 1 && !this.session.retrieveToken(this.line, " ", 2).toLowerCase().equals("ok")) {
 			nextLine = this.readServerLine();
 			// Once the closing ")" arrives, nothing more is appended. The loop still reads on
 			// until the tagged OK line so that the stream is left at the next reply.
 			if (nextLine.equals(")"))
 				done = true;
 			if (!done) {
				headerBuffer.append(nextLine);
				headerBuffer.append('\n');
 			}
 			this.line = nextLine;
		}
		this.pollResume(2);
		return headerBuffer.toString();
 	}

	/**
	 * Returns the message associated with the given index as a JSMessage
	 * object.
	 * @param messageIndex The index of the message being requested.
	 * @return JSMessage object containing the specified message info, 
	 * or null if request fails.
	 * @exception IOException if an I/O error occurs
	 * @see JSMessage#getHeader()
	 * @see JSMessage#getMessageText()
	 */
	public JSMessage retrieveMessage(int messageIndex) throws IOException {
		this.validateState(JSIMAP4SessionInterface.SELECTED);
		this.pollSuspend(3);
		// The boundary is cleared so that a value from an earlier message cannot split this one.
		// retrieveHeader sets it again when the new headers declare a multipart type.
		this.mimeBoundary = null;

		JSMessage messageRecieved;
		final String returnChar = new String("\n");
		StringBuffer attachmentBuffer;
		StringBuffer bodyBuffer;
		String bodyEncoding = null;
		String altBoundary = null;
 		boolean uuFlag = false;
 		boolean binHexFlag = false;

		messageRecieved = new JSMessage();

		/* get the message's headers, and convert the Hashtable to
		a JS Message object */
		messageRecieved.setHeader(this.retrieveHeader(messageIndex));
		messageRecieved.setMIMEBoundary(this.mimeBoundary);
		messageRecieved.setRawHeaders(this.retrieveRawHeader(messageIndex));

 		//Get body encoding
		bodyEncoding = messageRecieved.getHeaderElement("content-transfer-encoding");
		attachmentBuffer = new StringBuffer();
		bodyBuffer = new StringBuffer();
		String nextLine = "";
		boolean gotMessageText = false;
		boolean gotMimeFilename = false;

		this.sendServerLine("FETCH " + messageIndex + " RFC822.TEXT");
		this.line = this.readServerLine();

		// Continue getting data until the server says it is done
		if (this.line.startsWith("*")) {
			while ((this.validateServerResponse(this.line)) == 1 && !this.session.retrieveToken(this.line, " ", 2).toLowerCase().equals("ok")) {

				if (this.line.trim().equals("--" + this.mimeBoundary)) {
					messageRecieved.setMIMEEncoding(true);

					// Only the first boundary section is taken as the message text. Every later
					// section is handled as an attachment.
					if (!gotMessageText) {
 						this.line = this.readServerLine();

 						// Content-* header lines of the first part set the body encoding and, for
 						// multipart/alternative, the inner boundary.
 						while (this.line.toLowerCase().startsWith("content")) {
 							nextLine = this.readServerLine();

							if (this.line.toLowerCase().startsWith("content-transfer-encoding")) {
								bodyEncoding = this.session.retrieveToken(this.line, ":;", 2);
							}
	 						else if (this.line.toLowerCase().startsWith("content-type")) {
								String tester = this.session.retrieveToken(this.line, ":;", 2);
 								if (tester.toLowerCase().trim().equals("multipart/alternative")) {
									int testIndex = this.line.indexOf("boundary");
									int index2;

									// The boundary parameter may sit on the folded next line
									// instead of the Content-Type line itself, so both places are
									// searched.
									if (testIndex == -1) {
										index2 = nextLine.indexOf('=');
 										altBoundary = this.boundaryValue(nextLine, index2 + 1);

 									} else {

 										index2 = this.line.indexOf('=', testIndex);
 										altBoundary = this.boundaryValue(this.line, index2 + 1);
									}
									messageRecieved.setAltMIMEBoundary(altBoundary);
								}
							}

							// looping here, but line should always equal a new header line starting with "Content"
			 				while (nextLine.startsWith(" ") || nextLine.startsWith("\t")) {
                				this.line = this.line + " " + nextLine.trim();
								nextLine = this.readServerLine();
						}
 
 							this.line = nextLine;
 						}

 						// The text of the first part is collected up to the next boundary line.
 						// FLAGS lines are replaced by an empty line rather than dropped, so the
 						// line count is kept.
 						while (!this.line.equals("--" + this.mimeBoundary) && !this.line.equals("--" + this.mimeBoundary + "--")) {

 							if (!this.line.toUpperCase().trim().startsWith("FLAGS (")) {
 								bodyBuffer.append(this.line);
 								}
 							bodyBuffer.append(returnChar);

							this.line = this.readServerLine();
						}
 						gotMessageText = true;
					}

					// read the attachment parts until the closing boundary
					while (!this.line.equals("--" + this.mimeBoundary + "--") && !this.line.equals(".") && !this.line.equals(")")) {

						gotMimeFilename = false;
						String attachmentFileName = "Untitled attachment";
						String type = "";
						String encoding = "";
						StringBuffer mimeData = new StringBuffer("");
 						this.line = this.readServerLine();

						if (!this.line.startsWith("--" + this.mimeBoundary)) {
				 			// Part headers include X-* lines. Folded lines are joined first so
				 			// that a name= parameter split across lines is still found.
				 			while ((this.line.toLowerCase().startsWith("content")) || (this.line.toLowerCase().startsWith("x-"))) {
								nextLine = this.readServerLine();
								while (nextLine.startsWith(" ") || nextLine.startsWith("\t")) {
	                    			this.line = this.line + " " + nextLine.trim();
									nextLine = this.readServerLine();

								}

					 			if (this.line.toLowerCase().startsWith("content-type")) {
					 				type = this.session.retrieveToken(this.line, ":;", 2);
								}
	 							if (this.line.toLowerCase().startsWith("content-transfer-encoding")) {
					 				encoding = this.session.retrieveToken(this.line, ":;", 2);
								}
	 							// "name" also matches "filename=". The file name is the quoted value,
	 							// or the value after '=' when it is unquoted. For example,
	 							// name="a.pdf" and name=a.pdf give a.pdf.
	 							int index2 = this.line.indexOf("name");
	 							if (index2 != -1) {
	 								int index3 = this.line.indexOf('"', index2);
	 								attachmentFileName = (index3 == -1) ? this.line.substring(this.line.indexOf('=', index2) + 1).trim() : this.line.substring(index3 + 1, this.line.length() - 1);
		 							gotMimeFilename = true;
								} else {
						 			// Without a name, a label is chosen from the content type. Any
						 			// other type keeps "Untitled attachment".
						 			type = type.trim().toLowerCase();
									if (type.startsWith("message/rfc822"))
							 			attachmentFileName = "Message attachment";
	 								else if (type.startsWith("text/html"))
		 								attachmentFileName = "HTML attachment";
								}
								this.line = nextLine;
					 		}
 
					 		while (!this.line.startsWith("--" + this.mimeBoundary) && !this.line.startsWith("--" + this.mimeBoundary + "--") 
					 			&& !this.line.equals(".") && !this.line.equals(")")) {

					 			// only append line if its not blank or if it is blank
									// and is an encoding that requires it
					 			if (!((this.line.trim()).equals("")) || this.line.equals("\r\n") || this.line.equals("\n\r")) {
							 		mimeData.append(this.line);	
									mimeData.append('\n');
								}

					 			this.line = this.readServerLine();
								// A null line means the server or session stopped answering.
								// Polling is restored before returning so that the poller is not
								// left stopped.
								if (line == null) {
									this.pollResume(3);
									return null;
								}
							}
 
					 		if (!mimeData.toString().trim().equals("")) {
					 			try {
									String mimeByteData;

									if (encoding.trim().toLowerCase().equals("base64")) {
										mimeByteData = messageRecieved.getDecoder().processData(mimeData.toString());
									} 
									else if (encoding.trim().toLowerCase().equals("quoted-printable")) {
										ByteBuf buf1 = new ByteBuf(mimeData.toString());
 										ByteBuf buf2 = new ByteBuf();
										MimeQuotedPrintableDecoder qpDec = new MimeQuotedPrintableDecoder();
										qpDec.translate(buf1,buf2);
										mimeByteData = buf2.toString();
 									}
	 								else if (encoding.trim().toLowerCase().equals("x-uuencode") || encoding.trim().toLowerCase().equals("uuencode")) {
										ByteBuf buf1 = new ByteBuf(mimeData.toString());
 										ByteBuf buf2 = new ByteBuf();
										MimeUUDecoder uuDec = new MimeUUDecoder();
										uuDec.translate(buf1,buf2);
										mimeByteData = buf2.toString();
	 								}
	 								else {
										mimeByteData = mimeData.toString();
					 					// Data with no recognised transfer encoding gets an .hqx
					 					// suffix when its first real line is the BinHex banner.
					 					if (isBinhex(mimeByteData,binHexFlag))
											attachmentFileName += ".hqx";
									}
  
				 					messageRecieved.setAttachment(attachmentFileName, mimeByteData);
				 					messageRecieved.setAttachmentContent(attachmentFileName, type, encoding);
				 					attachmentFileName = "";
				 					type = "";
									encoding = "";
								} catch (IOException ioe) {
				 					// A decoding failure in one attachment is printed and skipped,
				 					// so the remaining parts are still read.
				 					System.out.println(ioe);
								}
							}
						}
					}
				}
				// line is not a MIME boundary
				else {
					
					this.line = this.readServerLine();
					// Outside MIME, body lines are scanned for inline uuencoded or BinHex blocks.
					// The FETCH framing lines and the tagged completion line are excluded.
					if ( (this.mimeBoundary == null) 
						&& (!(this.line.startsWith("*"))) 
						&& (!(this.line.equals(")"))) 
						&& (!(this.line.toLowerCase().startsWith("a" + this.session.retrieveCommandNumber())))) {
 
						StringTokenizer tokenizer = new StringTokenizer(this.line);
						// A uuencoded block starts at "begin <mode> <name>" (exactly three
						// tokens). uuFlag keeps the lines collecting until the line starting with
						// "end".
						if (this.line.toLowerCase().startsWith("begin") && tokenizer.countTokens() == 3 || uuFlag) {
							messageRecieved.setDecoderType(JSMessageInterface.UU);
							attachmentBuffer.append(this.line);
							attachmentBuffer.append(returnChar);
							messageRecieved.setMIMEEncoding(false);
							uuFlag = true;

							if (this.line.toLowerCase().startsWith("end")) {
								String attachmentData = attachmentBuffer.toString();
								ByteBuf buf1 = new ByteBuf(attachmentData);
 								ByteBuf buf2 = new ByteBuf();
								MimeUUDecoder uuDec = new MimeUUDecoder();
								uuDec.translate(buf1,buf2);
								String decodedData = buf2.toString();
  	   							String uuFilename = this.getUUfilename(attachmentData);
								messageRecieved.setAttachment(uuFilename,decodedData);
 								uuFlag = false;
								attachmentBuffer = new StringBuffer();
							}
						}
						else if (this.line.toLowerCase().startsWith("(this file must be converted with binhex 4.0)") || binHexFlag) {
							attachmentBuffer.append(this.line);
							attachmentBuffer.append(returnChar);
							messageRecieved.setMIMEEncoding(false);
 
 							binHexFlag = true;

							if (this.line.endsWith(":")) {
								messageRecieved.setAttachment("Encoded BinHex Data", attachmentBuffer.toString());
								binHexFlag = false;
								attachmentBuffer = new StringBuffer();
							}
						} else {
	 						if (!this.line.toUpperCase().trim().startsWith("FLAGS (")) {
	 							bodyBuffer.append(this.line);
							}
	 						bodyBuffer.append(returnChar);
						}
					}
				}
			}
		}
		String tempString;

		// The collected body is decoded once, using the part or header encoding. Any other
		// encoding leaves the text as received.
		if (bodyEncoding != null) {
			tempString = bodyBuffer.toString();
			if (bodyEncoding.trim().toLowerCase().equals("base64")) {
				JSBase64Decoder b64decoder = new JSBase64Decoder();
				String decodedBody = b64decoder.processData(tempString);
				tempString = decodedBody;
			}
 			else if (bodyEncoding.trim().toLowerCase().equals("quoted-printable")) {
				ByteBuf buf1 = new ByteBuf(tempString);
 				ByteBuf buf2 = new ByteBuf();
				MimeQuotedPrintableDecoder qpDec = new MimeQuotedPrintableDecoder();
				qpDec.translate(buf1,buf2);
				String decodedBody = buf2.toString();
				tempString = decodedBody;
			}
			messageRecieved.setMessageText(tempString);
		} else messageRecieved.setMessageText(bodyBuffer.toString());
		this.pollResume(3);
		return messageRecieved;
	}

	/**
	 * Gets the specified amount of text from the specified message.
	 * @param messageIndex The index of the message being requested.
	 * @param amount int specifying the number of bytes to retrieve from the beginning of the message.
	 * @return String array containing the specified portion of the message.
	 * @exception IOException if an I/O error occurs
	 */
	public String[] retrievePartialMessage(int messageIndex, int amount) throws IOException {
		this.validateState(JSIMAP4SessionInterface.SELECTED);
		this.pollSuspend(4);

		// PARTIAL asks for octets 1..amount of the message text.
		this.sendServerLine("PARTIAL " + messageIndex + " RFC822.TEXT 1 " + amount);
		String[] tempString;
		Vector responses = this.readServerLines();

		if (this.validateServerResponse((String)responses.lastElement()) == 1) {
			// The first reply line (the untagged FETCH) and the last (the tagged status) are
			// removed. For example, 5 reply lines give a 3-element array.
			tempString = new String[responses.size() - 2];
			for (int count = 1; count < (responses.size() - 1); count++) 
				tempString[count - 1] = (String)responses.elementAt(count);
			this.pollResume(4);
			return tempString;
		}
		this.pollResume(4);
		return null;
	}

	/**
	 * Gets the number of messages in the mailbox.
	 * @return Integer specifying the number of messages in the mailbox;
	 * 0 if the mailbox is empty.
	 * @exception IOException if an I/O error occurs
 	 */
	public int retrieveNumberOfMessages() throws IOException {
		return this.numberOfMessages;
	}

	/**
	 * Gets the number of messages received since this mailbox was last selected.
	 * @return Integer specifying the number of new messages in the mailbox.
	 * 0 if there are no new messages.
	 * @exception IOException if an I/O error occurs
	 */
	public int retrieveNumberOfNewMessages() throws IOException {
		return this.numberOfNewMessages;
	}

	/**
	 * Gets the unique ID for the specified message.
	 * @param messageIndex The index of the message being requested.
	 * @return String containing the message ID, or null
	 * if the request fails.
	 * @exception IOException if an I/O error occurs
	 */
	public String retrieveMessageID(int messageIndex) throws IOException {
		this.validateState(JSIMAP4SessionInterface.SELECTED);
		this.pollSuspend(5);
		this.sendServerLine("FETCH " + messageIndex + " UID");
		Vector responses = this.readServerLines();
		if (this.validateServerResponse((String)responses.lastElement()) == 1) {
			// The UID is the fifth space-separated token of "* 3 FETCH (UID 42)", which is "42)".
			// The trailing ')' is cut off, leaving 42.
			String id = this.session.retrieveToken((String)responses.elementAt(0), " ", 5);
			this.pollResume(5);
			return (id.substring(0,id.length() - 1));
		}
		this.pollResume(5);
		return null;
	}

	/**
	 * Gets the UIDs of the messages in the mailbox.
	 * @return String array containing the UIDs of the mailbox,
	 * or null if the method fails.
	 * @exception IOException if an I/O error occurs
	 */
	public String[] retrieveMessageIDs() throws IOException {
		// The arrays below are sized from the count kept by the last SELECT/EXAMINE, not from a
		// fresh server query.
		String ids[] = new String[this.numberOfMessages];
		String id = "";
		for (int count = 1; count <= this.numberOfMessages; count++) {
			id = this.retrieveMessageID(count);
			// Any single failure discards the whole result and returns null.
			if (id == null) return null;
			ids[count - 1] = id;
		}
		return ids;
	}

	/**
	 * returns the size, in bytes, of a message.
	 * @param messageIndex The index of the message being requested.
	 * @return the size of the message in bytes, or -1 if
 	 * the request fails.
	 * @exception IOException if an I/O error occurs
 	 */
	public int retrieveMessageSize(int messageIndex) throws IOException {
		this.validateState(JSIMAP4SessionInterface.SELECTED);
		this.pollSuspend(6);
		this.sendServerLine("FETCH " + messageIndex + " RFC822.size");
		Vector responses = this.readServerLines();
		if (this.validateServerResponse((String)responses.lastElement()) == 1) {
			// The size is read from the same token position as the UID. For example, "* 3 FETCH
			// (RFC822.SIZE 1024)" gives 1024.
			String size = this.session.retrieveToken((String)responses.elementAt(0), " ", 5);
			this.pollResume(6);
			return (new Integer(size.substring(0,size.length() - 1)).intValue());
		}
		this.pollResume(6);
		return -1;
	}

	/**
	 * Gets the sizes, in bytes, of the messages in the mailbox.
	 * @return the sizes in bytes of the messages in the mailbox,
	 * or null if the method fails.
	 * @exception IOException if an I/O error occurs
	 */
	public int[] retrieveMessageSizes() throws IOException {
		int sizes[] = new int[this.numberOfMessages];
		int size = -1;
		for (int count = 1; count <= this.numberOfMessages; count++) {
			size = this.retrieveMessageSize(count);
			if (size == -1) return null;
			sizes[count - 1] = size;
		}
		return sizes;
	}

	/**
	 * Takes two integers start and end, and returns them in a string format.
	 * (ie. converts 1 and 4 to "1:4")
	 * @param start The starting index of the set.
	 * @param end The ending index of the set.
	 * @return String specifying the message set.
 	 */
	private String retrieveMessageSet(int start, int end) {
		// This builds an IMAP sequence set: 4,4 gives "4" and 1,4 gives "1:4".
		if (start == end) {
			return String.valueOf(start);
		} else {
			return String.valueOf(start) + ":" + String.valueOf(end);
		}
	}

	/**
	 * Gets the IMAP4 session of which this mailbox is a part.
	 * @return JSIMAP4SessionInterface object for this mailbox.
 	 */
	public JSIMAP4SessionInterface retrieveSession() {
		return this.session;
	}

	/**
	 * Sets this mailbox's associated IMAP4 session.
	 * @param session The session to be associated with this mailbox. This session
	 * must be in the authenticated or selected state.
 	 */
	public void specifySession(JSIMAP4SessionInterface session) {
		this.session = session;
	}

	/**
	 * Selects the specified mailbox on the IMAP4 server. 
	 * After the select operation, the new mailbox's session is set to the 
	 * same session as this mailbox's (see <I>retrieveSession</I>).
	 * @param newMailbox (JSIMAP4MailboxInterface) The mailbox to be associated with this one.
	 * @param readOnly (boolean) True for read only and false for read/write.
	 * @return JSIMAP4MailboxInterface of the selected mailbox.
	 * @exception IOException if an I/O error occurs
	 */
	public JSIMAP4MailboxInterface select(JSIMAP4MailboxInterface newMailbox,
		boolean readOnly) throws IOException {

		// make sure we are logged in
		this.validateState(JSIMAP4SessionInterface.AUTHENTICATED);
		this.pollSuspend(7);
 
		if (readOnly) this.sendServerLine("EXAMINE " + convertMbox(newMailbox.getMailboxName()));
		else this.sendServerLine("SELECT " + convertMbox(newMailbox.getMailboxName()));

		Vector responses = this.readServerLines();
		if (this.validateServerResponse((String)responses.lastElement()) == 1) {
			this.parseServerResponses(responses);
			this.session.specifyState(JSIMAP4SessionInterface.SELECTED);
			newMailbox.specifySession(this.session);
			// The value stored is the read-only choice, as used by updateMailboxImpl and
			// getReadWriteState.
			this.readWriteState = readOnly;
			this.name = newMailbox.getMailboxName();
			this.selected = true;
			this.session.specifyMailbox(newMailbox.getMailboxName());
			this.pollResume(7);
			return newMailbox;
		}
		this.pollResume(7);
		return null;
	}

	/**
	 * Selects the specified mailbox on the IMAP4 server. 
	 * After the select operation, the new mailbox's session is set to the 
	 * same session as this mailbox's (see <I>retrieveSession</I>).
	 * @param mailboxName (String) The name of the mailbox to be associated with this one.
	 * @param readOnly (boolean) True for read only and false for read/write.
	 * @return JSIMAP4MailboxInterface of the selected mailbox.
	 * @exception IOException if an I/O error occurs
         */
	public JSIMAP4MailboxInterface select(String mailboxName,
		boolean readOnly) throws IOException {

		// make sure we are logged in
		this.validateState(JSIMAP4SessionInterface.AUTHENTICATED);
		this.pollSuspend(8);
 
		if (readOnly) this.sendServerLine("EXAMINE " + this.convertMbox(mailboxName));
		else this.sendServerLine("SELECT " + this.convertMbox(mailboxName));

		Vector responses = this.readServerLines();
		if (this.validateServerResponse((String)responses.lastElement()) == 1) {
			this.parseServerResponses(responses);

			// This constructor also tells the session that mailboxName is now its mailbox.
			JSIMAP4MailboxInterface newMailbox = new JSIMAP4Mailbox(this.session, mailboxName);
			this.session.specifyState(JSIMAP4SessionInterface.SELECTED);

			this.readWriteState = readOnly;
			this.name = mailboxName;
			this.selected = true;
			this.session.specifyMailbox(newMailbox.getMailboxName());
			this.pollResume(8);
			return newMailbox;
		}
		this.pollResume(8);
		return null;
	}

	/**
	 * Unselects this mailbox.  On the server side, this mailbox is logged
	 * out and logged in again to undo any changes to the data store (like
	 * marking messages as read, etc.
	 * @return 1
	 * @exception IOException if an I/O error occurs
	 */
	public int unselect() throws IOException {
		this.validateState(JSIMAP4SessionInterface.SELECTED);
		// Unselecting is done by logging out and then connecting and logging in again with the
		// saved host and credentials. The session ends up authenticated with nothing selected.
		if (this.logout() == 1) {
			this.connect(this.hostName);
			this.login(this.userName, this.password);
			this.selected = false;
		}
		return 1;
	}

	/**
	 * Gets the name of this mailbox.
	 * @return String object containing this mailbox's name.
 	 */
	public String getMailboxName() {
		return this.name;
	}

	/**
	 * Sets the name for this mailbox. To apply changes, reselect.  This
	 * does not change the name of the mailbox on the server, it only changes
	 * the local copy of the name.
         * @param mailboxName (String) The new mailbox name.
 	 */
	public void setMailboxName(String mailboxName) {
		this.name = mailboxName;
		this.setSelected(false);
	}

	/**
	 * Adds the specified mailbox to the IMAP4 server's list of "active"
	 * mailboxes.
	 * @param mailboxName The name of the mailbox to be added to the active list.
	 * @return 1 for success.
	 * @exception IOException if an I/O error occurs
	 */
	public int subscribe(String mailboxName) throws IOException {
		this.validateState(JSIMAP4SessionInterface.AUTHENTICATED);
		this.pollSuspend(9);
		this.sendServerLine("SUBSCRIBE " + this.convertMbox(mailboxName));
		int result = this.validateServerResponse(this.readServerLine());
		this.pollResume(9);
		return result;
	}

	/**
	 * Removes the specified mailbox from the IMAP4 server's list of "active"
	 * mailboxes.
	 * @param mailboxName The name of the mailbox to be removed from the active list.
	 * @return 1 for success.
	 * @exception IOException if an I/O error occurs
	 */
	public int unsubscribe(String mailboxName) throws IOException {
		this.validateState(JSIMAP4SessionInterface.AUTHENTICATED);
		this.pollSuspend(10);
		this.sendServerLine("UNSUBSCRIBE " + this.convertMbox(mailboxName));
		int result = this.validateServerResponse(this.readServerLine());
		this.pollResume(10);
		return result;
	}

	/**
	 * Lists the mailboxes matching the specified criteria.
	 * @param referenceName The name of the context in which to look for the named
	 * mailboxes.
	 * @param mailboxName The name of the mailboxes to look for (wildcard included).
	 * @return Vector object containing all the mailboxes matching the specified criteria
	 * or null if it fails. 
	 * @exception IOException if an I/O error occurs
	 */
	public Vector list(String referenceName, String mailboxName) throws IOException {
		this.validateState(JSIMAP4SessionInterface.AUTHENTICATED);
		this.pollSuspend(11);

                this.sendServerLine("LIST \"" +referenceName+"\" \""+ mailboxName + "\"");
		Vector responses = this.readServerLines();

		if (this.validateServerResponse((String)responses.lastElement()) == 1) {
			responses.removeElement(responses.lastElement());
			this.pollResume(11);
			return responses;
		}
		this.pollResume(11);
		return null;
	}

	/**
	 * Returns the mailboxes subscribed to by the current user, that match the
	 * specified criteria.
	 * @param referenceName The name of the context in which to look for the named
	 * mailboxes.
	 * @param mailboxName The name of the mailboxes to look for (wildcard included).
	 * @return Vector object containing all the mailboxes matching the specified criteria,
	 * or NULL if the command fails. 
	 * @exception IOException if an I/O error occurs
	 */
	public Vector lsub(String referenceName, String mailboxName) throws IOException {
		this.validateState(JSIMAP4SessionInterface.AUTHENTICATED);
		this.pollSuspend(12);

              	this.sendServerLine("LSUB \"" +referenceName+"\" \""+ mailboxName + "\"");
		Vector responses = this.readServerLines();

		if (this.validateServerResponse((String)responses.lastElement()) == 1) {
			responses.removeElement(responses.lastElement());
			this.pollResume(12);
			return responses;
		}
		this.pollResume(12);
		return null;
	}

	/**
	 * Performs housekeeping on this mailbox, performing any operations required
	 * when flushing the mailbox in the selected state. (ie, checkpointing).
	 * @return 1 if successful.
	 * @exception IOException if an I/O error occurs
	 */
	public int check() throws IOException {
		this.validateState(JSIMAP4SessionInterface.SELECTED);
		this.pollSuspend(13);
		this.sendServerLine("CHECK");
		int result = this.validateServerResponse(this.readServerLine());
		this.pollResume(13);
		return result;
	}

	/**
	 * Creates a new mailbox on the IMAP4 server with the same name as this one.
	 * @return JSIMAP4MailboxInterface object for the created mailbox, or null
	 * for failure.
	 * @exception IOException if an I/O error occurs
	 */
	public JSIMAP4MailboxInterface create() throws IOException {
		return this.create(getMailboxName());
	}


	/**
	 * Creates a new mailbox on the IMAP4 server.
	 * @param mailboxName The name of the new mailbox.
	 * @return JSIMAP4MailboxInterface object for the created mailbox or null
	 * for failure.
	 * @exception IOException if an I/O error occurs
	 */
	public JSIMAP4MailboxInterface create(String mailboxName) throws IOException {
		this.validateState(JSIMAP4SessionInterface.AUTHENTICATED);
		this.pollSuspend(14);
		this.sendServerLine("CREATE " + this.convertMbox(mailboxName));
		if (this.validateServerResponse(this.readServerLine()) == 1) {
			JSIMAP4MailboxInterface newMailbox = new JSIMAP4Mailbox(this.session);
			newMailbox.setMailboxName(mailboxName);
			this.pollResume(14);
			return newMailbox;
		}
		this.pollResume(14);
		return null;
	}

        /**
         * Creates a new mailbox on the IMAP4 server.
         * @param mailboxName The name of the new mailbox.
         * @param select not used
         * @return 0 for success or -1 for failure.
         * @exception IOException if an I/O error occurs
         */
        public int create(String mailboxName, boolean select) throws IOException {
                this.validateState(JSIMAP4SessionInterface.AUTHENTICATED);
                this.pollSuspend(14);
                this.sendServerLine("CREATE " + this.convertMbox(mailboxName));
                if (this.validateServerResponse(this.readServerLine()) == 1) {
                        this.pollResume(14);
                        return (0);
                }
                this.pollResume(14);
                return (-1);
	}

	/**
	 * Creates a new mailbox on the IMAP4 server.
	 * @param mailbox The JSIMAP4MailboxInterface object for the new mailbox.
	 * @return JSIMAP4MailboxInterface object for the created mailbox, or null
	 * for failure.
	 * @exception IOException if an I/O error occurs
	 */
	public JSIMAP4MailboxInterface create(JSIMAP4MailboxInterface mailbox) throws IOException {
		return this.create(mailbox.getMailboxName());
	}

	/**
	 * Removes the specified mailbox from the IMAP4 server. If the mailbox to be
	 * deleted is the one associated with this object, a JSServerCommandException
	 * is thrown.
	 * @param mailbox The name of the mailbox to be deleted.
	 * @return 1 for success.
	 * @exception JSServerCommandException
	 * @exception IOException if an I/O error occurs
	 */
	public int delete(String mailbox) throws IOException {
		// The mailbox this object is named after cannot be deleted through it. A null name skips
		// this check.
		if (mailbox != null && mailbox.equals(this.name)) throw new JSServerCommandException("Can't delete selected mailbox");
		this.validateState(JSIMAP4SessionInterface.AUTHENTICATED);
		this.pollSuspend(15);
		this.sendServerLine("DELETE " + this.convertMbox(mailbox));
		int result = this.validateServerResponse(this.readServerLine());
		this.pollResume(15);
		return result;
	}

	/**
	 * Renames an existing mailbox on the IMAP4 server (does not update the name
	 * of this object).  If the old and new names are equal, a 
	 * JSServerCommandException is thrown.
	 * @param oldName The name of the mailbox to be renamed.
	 * @param newName The new name.
	 * @return 1
	 * @exception IOException if an I/O error occurs
	 */
	public int rename(String oldName, String newName) throws IOException {
		// Equal old and new names are refused before any command is sent.
		if (oldName.equals(newName)) throw new JSServerCommandException("Can't rename selected mailbox");
		this.validateState(JSIMAP4SessionInterface.AUTHENTICATED);
		this.pollSuspend(16);
		this.sendServerLine("RENAME " + this.convertMbox(oldName) + " " + this.convertMbox(newName));
		// A tagged NO or BAD throws here. Any other reply ends with a return of 1.
		this.validateServerResponse(this.readServerLine());
		this.pollResume(16);
		return 1;
	}

        /**
         * The state of the mailbox; true for selected, false otherwise
         * @param selected (boolean) -  the desired state
         */
        public void setSelected(boolean selected) {
		// setSelected never throws. Failures are handled by the fallback below.
		try {
			if (!this.connected) throw new JSServerCommandException("no mail server connection");
			if (!this.logged) throw new JSServerCommandException("user not logged in");
			// select or unselect the folder
			if (selected) this.select(this.name,this.readWriteState);
			else this.unselect();
			this.selected = selected;
		}
		catch (Exception e) {
			// If selecting fails while connected and logged in, the folder is created and then
			// selected. A failed unselect and errors from this fallback are only printed.
			try {
				if (!selected) throw e;
				if (!this.connected) throw new JSServerCommandException("no mail server connection");
				if (!this.logged) throw new JSServerCommandException("user not logged in");
				// create the folder, then select it
				this.create(this.name);
				this.select(this.name,this.readWriteState);
			}
			catch (Exception e1) {
				System.out.println(e1);
			}
		}

        }
 
        /**
         * Gets the current state of the mailbox
         */
        public boolean getSelected() {
                return this.selected;
        }


        /**
         * Get the current read/write state of the mailbox
         * @return true for read-only, false for read/write
         */
        public boolean getReadWriteState() {
                return this.readWriteState;
        }

        /**
         * Sets the current read/write state of the mailbox
         * @param readOnly true for read-only, false for read/write
         */
        public void setReadWriteState(boolean readOnly) {
		try {
			// While selected, a change of mode reselects the mailbox, and select stores the new
			// mode. Otherwise only the stored value changes.
			if (this.selected)
	                this.select(this.name, readOnly);
					else this.readWriteState = readOnly;
		}
		catch (Exception e) {
			System.out.println(e);
		}
        }


	/**
	 * Adds a message to the server.  To add a message to a non-selected
 	 * mailbox, one of the classes implementing JSSMTPMessageInterface might be
 	 * appropriate.
	 * @param mbox String comprising the name of the mailbox to append this message to
	 * @param message The message to be added
	 * @param draft Set to true if the message should be flagged as a DRAFT
	 * @return 1 for success.
	 * @exception IOException if an I/O error occurs
	 */
	public int addMessage(String mbox, JSMessage message, boolean draft) throws IOException {
		this.validateState(JSIMAP4SessionInterface.AUTHENTICATED);
		this.pollSuspend(17);

   		Vector headerVec = new Vector();
		// Keys and values come from the same Hashtable, which is not changed in between, so the
		// two enumerations stay in step.
		Enumeration headerKeys = message.getHeader().keys();
		Enumeration headerValues = message.getHeader().elements();

		String appendMessage = "";

		// put headers and data in single string
		while (headerKeys.hasMoreElements()) {
			String nextHeader = headerKeys.nextElement() + ": " + headerValues.nextElement();
  			headerVec.addElement(nextHeader);
			appendMessage += nextHeader + "\n";
		}

		// append data
		String body = message.getMessageText() + "\n";
		appendMessage += ("\n" + body);

		// The literal size counts the default-charset bytes of the text, plus one CR for each
		// header line and 3 for the CRs and CRLF sent with the blank line and the body. The server
		// reads exactly {numBytes} octets after the continuation line.
		byte[] byteArray = appendMessage.getBytes();
		int numBytes = (byteArray.length + headerVec.size() + 3);
 
		int numHeaders = headerVec.size();
		String header;

		// send message
		if (draft) 
			this.sendServerLine("APPEND " + this.convertMbox(mbox) + " (\\Draft) {" + numBytes + "}");
		else 
			this.sendServerLine("APPEND " + this.convertMbox(mbox) + " (\\Seen) {" + numBytes + "}");
  		// This is the server's continuation reply to the literal. It must be consumed before the
  		// message lines are sent.
  		this.readServerLine();


		for (int x=0; x<numHeaders; x++) {
			header = (String)headerVec.elementAt(x);
			this.sendServerLineRaw(header);
  		}
		// The empty line separates the headers from the body, and the final empty line ends the
		// literal and the APPEND command.
		this.sendServerLineRaw("");
		this.sendServerLineRaw(body);
		this.sendServerLineRaw("");
 
		int result = this.validateServerResponse((String)this.readServerLines().lastElement());
		this.pollResume(17);
		return result;
	}

	/**
	 * Searches the messages in the mailbox for those with a matching string
	 * in the specified field of the headers.
	 * @param field The header of the field to be searched.
	 * @param criteria The string to search for in the messages.
	 * @return Integer array object containing matching message index numbers
	 * or null if the method fails.
	 * @exception IOException if an I/O error occurs
	 */
	public int[] searchHeader(String field, String criteria) throws IOException {
		this.validateState(JSIMAP4SessionInterface.SELECTED);
		String quoted = JSIMAP4Session.quoteString(criteria);
		this.pollSuspend(18);
		this.sendServerLine("SEARCH HEADER " + field + " " + quoted);
		Vector responses = this.readServerLines();
		if (validateServerResponse((String)responses.lastElement()) == 1) {
			this.pollResume(18);
			// A reply with only the tagged line means nothing matched, so an empty array is
			// returned.
			if (responses.size() > 1) return this.parseLine((String)responses.elementAt(0));
			else return new int[0];
		}
		this.pollResume(18);
		return null;
	}

	/**
	 * Parses the resultant string line returned from a search and returns an
	 * int array containing each of the message numbers.
	 * @param line Unparsed String LINE returned from the server returning SEARCH results.
	 * @return Integer array object containing matching message index numbers,
	 * or an array holding a single 0 if there are none.
	 */
	private int[] parseLine(String line) {
		// Spaces are counted, not tokens. "* SEARCH 2 5 9" has 4 spaces, so it yields 3 numbers
		// taken from tokens 3 to 5. Fewer than 2 spaces gives an array holding a single 0.
		line = line.trim();
		int index = line.indexOf(" ");
		int numberOfTokens = 0;

		while (index != -1) {
			numberOfTokens++;
			index = line.indexOf(" ", index + 1);
		}

		if (numberOfTokens < 2) return new int[1];

		else {
			int[] messages = new int[numberOfTokens - 1];
			for (int count = 1; count <= (numberOfTokens - 1); count++)
				messages[count - 1] = (new Integer(this.session.retrieveToken(line, " ", 2 + count))).intValue();
			return messages;
		}
	}

	/**
	 * Searches the messages in the mailbox for those with a matching string
	 * in the text of the message.
	 * @param criteria String containing the string to search for.
	 * @return Integer array object containing matching message index numbers
	 * or null if the method fails.
	 * @exception IOException if an I/O error occurs
	 */
	public int[] searchText(String criteria) throws IOException {
		this.validateState(JSIMAP4SessionInterface.SELECTED);
		String quoted = JSIMAP4Session.quoteString(criteria);
		this.pollSuspend(19);
		this.sendServerLine("SEARCH TEXT " + quoted);
		Vector responses = this.readServerLines();
		if (validateServerResponse((String)responses.lastElement()) == 1) {
			this.pollResume(19);
			if (responses.size() > 1) return parseLine((String)responses.elementAt(0));
			else return new int[0];
		}
		this.pollResume(19);
		return null;
	}

	/**
	 * Sets or clears a flag on the specified message.
	 * @param messageIndex The index of the message whose flag state is being changed.
	 * @param flags The flag name, without the leading backslash
	 * @param set If true then set the flag
	 * @return 1 for success. 
	 * @exception IOException if an I/O error occurs
	 */
	public int specifyFlags(int messageIndex, String flags, boolean set) throws IOException {
		this.validateState(JSIMAP4SessionInterface.SELECTED);
		this.pollSuspend(20);
		String setString = "";
		if (set) setString = "+";
		else setString = "-";
		// For example, flags "Seen" with set=true sends "STORE 5 +FLAGS (\Seen)". The flag name
		// must not carry its own backslash.
		this.sendServerLine("STORE " + messageIndex + " " + setString + "FLAGS (\\" + flags + ")");
		int result = this.validateServerResponse((String)this.readServerLines().lastElement());
		this.pollResume(20);
		return result;
	}

	/**
	 * Gets a list of the flags associated with the specified message.
	 * @param messageIndex The index of the message in the mailbox
	 * @return String array of the set flags, or null if the request fails.
	 * @exception IOException if an I/O error occurs
 	 * @see JSIMAP4Mailbox#specifyFlags(int,String,boolean)
 	 */
	public String[] retrieveFlags(int messageIndex) throws IOException {
		this.validateState(JSIMAP4SessionInterface.SELECTED);
		this.pollSuspend(21);
		this.sendServerLine("FETCH " + messageIndex + " FLAGS");
		Vector responses = this.readServerLines();
		if (this.validateServerResponse((String)responses.lastElement()) == 1) {
                        this.pollResume(21);
 			return this.parseFlags((String)responses.elementAt(0));
 		}
 		this.pollResume(21);
		return null;
	}

	/**
	 * Copies a range of messages to another mailbox.
	 * @param startMessage The first message in the set to be copied.
	 * @param endMessage The last message in the set to be copied.
	 * @param destMailbox The mailbox to copy the messages to.
	 * @return 1 for success.
	 * @exception IOException if an I/O error occurs
	 */
	public int copy(int startMessage, int endMessage,
			JSIMAP4MailboxInterface destMailbox) throws IOException {
		return this.copy(startMessage, endMessage, destMailbox.getMailboxName());
	}
 
	/**
	 * Copies a range of messages to another mailbox.
	 * @param startMessage The first message in the set to be copied.
	 * @param endMessage The last message in the set to be copied.
	 * @param destMailbox The mailbox to copy the messages to.
	 * @return 1 for success.
	 * @exception IOException if an I/O error occurs
	 */
	public int copy(int startMessage, int endMessage,
			String destMailbox) throws IOException {
		this.validateState(JSIMAP4SessionInterface.SELECTED);
		this.pollSuspend(22);
		this.sendServerLine("COPY " + this.retrieveMessageSet(startMessage, endMessage)
			+ " " + this.convertMbox(destMailbox));
		int result = this.validateServerResponse(this.readServerLine());
		this.pollResume(22);
		return result;
	}

	/**
	 * Reads a server response line, a line from the server where the
	 * string response can be anticipated (ie. UID command), to check for 
	 * errors.
	 * @param response String containing the unstripped response.
	 * @return 1 unless the response reports an error, in which case
	 * an exception is thrown.
	 * @exception IOException if an I/O error occurs
  	 */
	private int validateServerResponse(String response) throws IOException {
		// The response is also stored in this.line, and the parsing loops in the retrieve methods
		// rely on that side effect.
		this.line = response;

		// if line is null, then session has timed out, or server is down.  Throw exception.
		// Before an exception leaves the command, the poller it suspended is resumed, as the
		// command's own pollResume would have done.
		if (response == null) {
			if (this.codeKey != 0) this.pollResume(this.codeKey);
			throw new JSServerCommandException("null server response");
		}

		// Only an untagged BYE, or a BAD/NO carrying this command's tag "a<n>", is treated as an
		// error. An untagged "* NO" warning passes and returns 1. For example, "a12 NO [TRYCREATE]
		// ..." throws when the current command number is 12.
		if (this.session.retrieveToken(response, " ", 1).toLowerCase().equals("*bye")
			|| ( ( this.session.retrieveToken(response, " ", 2).toLowerCase().equals("bad")
			|| this.session.retrieveToken(response, " ", 2).toLowerCase().equals("no") )
			&& this.line.toLowerCase().startsWith("a"
			+ this.session.retrieveCommandNumber())) ) {
			if (this.codeKey != 0) this.pollResume(this.codeKey);
			throw new JSServerCommandException(this.line);
        }
        return 1;
	}

	/**
	 * Checks the state of the mailbox connection.
	 * @param state State required to perform command
	 * @exception IOException if an I/O error occurs
	 */
	private void validateState(int state) throws IOException {
		// Session states are ordered 0 non-authenticated, 1 authenticated, 2 selected, 3 logout. A
		// command needing state N is refused whenever the session is below N.
		if (this.session.retrieveState() < state) {
			switch (state){
				case JSIMAP4SessionInterface.NON_AUTHENTICATED:
					throw new JSSessionStateException("NON-AUTHENTICATED");
				case JSIMAP4SessionInterface.AUTHENTICATED:
					throw new JSSessionStateException("AUTHENTICATED");
				case JSIMAP4SessionInterface.SELECTED:
					// Polling is stopped before the selected-state exception is thrown, so a
					// poller is never left running against a mailbox that is not selected. A
					// suspend claimed by the failing command is released, so later commands
					// still stop and restart the poller.
					this.pollSuspend(0);
					this.codeKey = 0;
					throw new JSSessionStateException("SELECTED");
				case JSIMAP4SessionInterface.LOGOUT:
					throw new JSSessionStateException("LOGOUT");
			}
		}
	}

	/**
	 * Gets various information from server responses, specifically, the
	 * number of messages in the mbox, the number of new messages, and the
	 * available flags for messages in the mailbox.  SELECT or EXAMINE
	 * command must have been used first.
	 * @param responses Vector containing responses from server
 	 */
	private void parseServerResponses(Vector responses) {

		int count;
		for (count = 0; count < responses.size(); count++) {
			// Each untagged line is checked by its token positions: "* 23 EXISTS" sets the count
			// to 23, "* 2 RECENT" sets the new count, and "* FLAGS (...)" sets the flags.
			if (this.session.retrieveToken((String)responses.elementAt(count), " ", 3).toLowerCase().equals("exists"))
				this.numberOfMessages = (new Integer(this.session.retrieveToken((String)responses.elementAt(count), " ", 2))).intValue();

			if (this.session.retrieveToken((String)responses.elementAt(count), " ", 3).toLowerCase().equals("recent"))
				this.numberOfNewMessages = (new Integer(this.session.retrieveToken((String)responses.elementAt(count), " ", 2))).intValue();

			if (this.session.retrieveToken((String)responses.elementAt(count), " ", 2).toLowerCase().equals("flags"))
				this.availableFlags = this.parseFlags((String)responses.elementAt(count));
		}
	}

	/**
	 * Returns the flags named in a FLAGS line, such as the available flags of a SELECT or EXAMINE
	 * reply or the flags of a FETCH reply.
	 * @param line Response string from the IMAP4 server in the following form: flags \\flag1 \\flag2 \\flag3 ...
 	 */
	private String[] parseFlags(String line) {
		// A line with no backslash has no system flags and gives null, not an empty array.
		if (line.indexOf('\\') == -1) {
			return null;
		} else {
			int flagCount = 1;
			int index = line.indexOf('\\');

			while ((index = line.indexOf('\\', index + 1)) != -1) {
				flagCount++;
			}

			// The flag count is the number of backslashes. The last flag ends at the ')' after it.
			// For example, "(\Seen \Deleted)" gives Seen, Deleted.
			String[] flags = new String[flagCount];
			int startIndex = 0;
			int endIndex = 0;

			for (int count = 0; count < flags.length; count++) {
				startIndex = line.indexOf('\\', startIndex + 1);
				endIndex = line.indexOf('\\', startIndex + 1);
				if (endIndex == -1) {
					flags[count] = line.substring(startIndex + 1, line.indexOf(")", startIndex)).trim();
				} else {
					flags[count] = line.substring(startIndex + 1, endIndex).trim();
				}
 
			}
         		return flags;
		}
 	}

	/**
	 * Gets the list of available flags when the SELECT or EXAMINE command is used.
	 * @return String array containing the list of available flags, or null if no flags
	 * are available.
	 * @see JSIMAP4Mailbox#specifyFlags(int,String,boolean)
	 */
         public String[] retrieveAvailableFlags() {
                return this.availableFlags;
        }

	/**
	 * Sends the specified command to the server.
	 * @param line The contents of the command to be sent.
	 * @return 1 on success, otherwise -1.
	 */
	public int sendServerLine(String line) {
		// CR or LF inside a command would end the command early and start a second one, so such
		// text is refused here, after the poller that the command suspended is resumed.
		if (line != null && (line.indexOf('\r') != -1 || line.indexOf('\n') != -1)) {
			if (this.codeKey != 0) this.pollResume(this.codeKey);
			throw new IllegalArgumentException("Command contains a line break");
		}
		// Every command is preceded by a NOOP round trip, which may reconnect, log in and reselect
		// first. A -1 means the command was not sent.
		if (this.checkConnection() == -1) return -1;
		this.pollSuspend(32);
		if (this.debug) System.out.println(line);
		this.session.sendServerLine(line);
		this.pollResume(32);
		return 1;
	}

	/**
	 * Sends the specified raw string to the server.
	 * @param line The contents of the string to be sent.
	 * @return 1
	 */
	public int sendServerLineRaw(String line) {
 		this.session.sendServerLineRaw(line);
		return 1;
	}

	/**
	 * Gets the next line from the server.
	 */
	public String readServerLine() {
		String line = this.session.readServerLine();
		if (this.debug) {
			if (line != null) System.out.println(line);
			else System.out.println("Null server response");
		}
		return line;
	}

	/**
	 * Get the next lines from the server.
	 */
	public Vector readServerLines() {
		return this.session.readServerLines();
	}

	/**
	 * Checks the connection to the IMAP4 server, and attempts to reconnnect
	 * if not connected.
	 * @return 1 for success, -1 for failure.
	 */

	private int checkConnection() {
		this.session.sendServerLine("NOOP");
		String line = this.session.readServerLine();

		// The remaining NOOP output is drained so that it is not read as the reply to the next
		// command. An error while draining is ignored.
		try {
			while (this.session.retrieveInputStream().available() > 0) 
				this.session.readServerLine();
		} catch (Exception e) {}

		boolean failure = false;
		// A missing reply or a BYE counts as a dropped connection. The saved host and credentials
		// are used to rebuild the connection and selection.
		if (line == null) failure = true;
		else if (line.toLowerCase().startsWith("*bye") || line.toLowerCase().startsWith("* bye")) failure = true;

		if (failure) {
			try {
				this.connect(this.getHostName());
				this.login(this.getUserName(), this.getPassword());
				updateMailboxImpl();
			} catch (Exception e) {
				return -1;
			}
			// After reconnecting, a second NOOP confirms that the server answers before success is
			// reported.
			this.session.sendServerLine("NOOP");
			if (this.session.readServerLine() == null) return -1;
		}
		if (this.debug) System.out.println("CONNECTION IS OK");
		return 1;
	}

	/**
	 * Starts or stops polling for mail in this mailbox.  
	 * @param bCond If <code>true</code>, mail polling will be started.  
	 * If <code>false</code>, polling will be stopped.
	 * @see JSIMAP4Mailbox#setMailPollingInterval(int) 
	 */
	public void setMailPolling(boolean bCond) {
		// Polling can only be started or stopped from the selected state with a logged-in
		// connection. Otherwise the error is printed and nothing changes.
		if (this.polling == false) {
			try {
				if (!this.connected) throw new JSServerCommandException("no mail server connection");
				if (!this.logged) throw new JSServerCommandException("user not logged in");
				this.validateState(JSIMAP4SessionInterface.SELECTED);
			}
			catch (Exception e) { System.out.println(e); return; }
		}
		if (bCond == false && this.polling == true) {
			if (this.poll != null) {
				this.pollSuspend(0);
				this.poll = null;
			}
			this.polling = false;
		}
		else if (this.polling == false && this.logged && bCond == true) {
			this.start();
			this.polling = true;
		}
	}

	/**
	 * Returns true if this mailbox is currently polling for mail.  
	 * @return <code>true</code> if polling,<code>false</code> if not.
	 * @see JSIMAP4Mailbox#setMailPolling(boolean)
	 */
	public boolean getMailPolling() {
		return this.polling;
	}

	/**
	 * Sets the interval of time waited in between each check 
	 * for new mail posted in this mailbox.
	 * @param interval - The desired interval, in <B>milliseconds</B>.
	 */
	public void setMailPollingInterval(int interval) {
		this.interval = interval;
		if (this.polling) {
			// Polling is restarted so that the new interval is picked up by a fresh thread.
			this.setMailPolling(false);
			this.setMailPolling(true);
		}
	}

	/**
	 * Returns the current mail polling interval for this mailbox.
	 * @return <CODE>int</CODE> - the polling interval
	 * @see JSIMAP4Mailbox#setMailPollingInterval(int)
	 */
	public int getMailPollingInterval() {
		return this.interval;
	}

	/**
	 * Starts the polling thread.
	 */
	public void start() {
		poll = new Thread(this);
		this.threadContinue = true;
		poll.start();
	}

	/**
	 * Loop waiting for the next new message to be posted in this mailbox.
	 */
	public void run() {
		try {
			// The baseline is the count at thread start. A decrease, such as after EXPUNGE, only
			// moves the baseline, and an event is sent only when the count grows.
			int oldMessages = this.retrieveNumberOfMessages();
			int newMessages = 0;
	
			while (this.threadContinue) {
				if (this.debug) System.out.println("***IMAP4*********THREAD");
				this.updateMailboxImpl();
				newMessages = this.retrieveNumberOfMessages();
				if (newMessages > oldMessages) {
					oldMessages = newMessages;
					if (this.debug) System.out.println("*!*!*! NEW MESSAGE *!*!*!");
					// The event carries id 18050 and no data, so listeners learn only that the
					// count went up.
					this.dispatchEvent(new JSMailEvent(this,18050,null));
				}
				else oldMessages = newMessages;
				try {
					Thread.sleep(this.interval);
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Stops the polling thread.
	 */
	public void stop() {
		if (this.poll != null) this.poll.stop();
	}

	/**
	 * Suspends the polling thread for an operation.
	 * @param codeKey The ID of the operation invoking the suspend
	 */
	private void pollSuspend(int codeKey) {
		// Only the outermost operation claims the poller. A nested call with another key returns
		// here, so the poller is stopped once and restarted only by the matching pollResume. Key 0
		// stops the poller without claiming it, because codeKey stays 0 and a later suspend still
		// proceeds.
		if (this.codeKey != 0) return;
		this.codeKey = codeKey;
		if (this.poll != null) {
			// The flag is cleared before stop() so that a restarted run() loop cannot carry on
			// even if stop() has not taken effect yet.
			this.threadContinue = false;
			this.stop();
			try {
				// clear out any data
				boolean tempSelected = false;
				if (this.selected) tempSelected = true;
				// Unread poller output still in the stream would otherwise be taken as the reply
				// to the caller's command.
				while (this.session.retrieveInputStream().available() > 0) 
					this.readServerLine();
				if (tempSelected) {
					this.selected = true;
					this.updateMailboxImpl();
				}
			} catch (Exception e) {System.out.println(e); }
		}

	}

	/**
	 * Restarts the polling thread after an operation is competed.
	 * @param codeKey The ID of the operation returning the resume
	 */
	private void pollResume(int codeKey) {
		// A resume only restarts polling when its key matches the one that suspended it. The inner
		// calls of a nested operation therefore leave the poller stopped until the outer call
		// finishes.
		if (this.codeKey != codeKey) return;
		this.codeKey = 0;
		if (this.poll != null) { 
			this.threadContinue = true;
			// A new thread is created, since start() always builds a fresh Thread around this
			// mailbox.
			this.start();
		}
	}

	/**
	 * Sets the debug mode to the specified value. If debug mode is on, the connection data will be printed
	 * to the standard output.
	 * @param debug -  the debug mode desired (either on or off)
 	 */
	 public void setDebugMode(boolean debug) {
		this.debug = debug;

		if (this.session != null) 
		 this.session.setDebugMode(debug);
	}

	/**
	 * Gets the current debug mode. If this is true, debug information is printed to the standard output.
	 * @return the current debug mode
	 */
	public boolean getDebugMode() {
		return debug;
	}

        /**
         * Gets the host name the mailbox connects to
         */
        public String getHostName() {
                return this.hostName;
        }

        /**
         * Sets the host name for the Mailbox to connect to
         * @param hostName (String) -  the host name
         */
        public void setHostName(String hostName) {
                this.hostName = hostName;
        }


        /**
         * Gets the user name of the host the mailbox connects to
         */
        public String getUserName() {
                return this.userName;
        }

        /**
         * Sets the user name for the Mailbox to connect to
         * @param userName  (String) -  the user name
         */
        public void setUserName(String userName) {
                this.userName = userName;
        }


        /**
         * Gets the password of the host the mailbox connects to
         */
        public String getPassword() {
                return this.password;
        }

        /**
         * Sets the password for the Mailbox to connect to
         * @param password  (String) -  the password
         */
        public void setPassword(String password) {
                this.password = password;
        }

       /**
         * connects the mailbox to the host
         * @param bCond (boolean) -  the desired  host connect state; true means connected, false means disconnected
         */
        public void setConnected(boolean bCond) {

		try {
	                if (bCond) {
				if (this.hostName != null && !this.hostName.equals("")) {
					this.connect(this.hostName);
					if (this.userName != null && !this.userName.equals("") && this.password != null && !this.password.equals("")) {
						this.login(this.userName, this.password);
		                    // connected is set only after a successful login. A connect without
		                    // stored credentials still leaves it true from connect().
		                    this.connected = bCond;
					} 
				} 
			} 
			else if (this.logged) {
				this.logout();
		                this.connected = bCond;
			}
			else if (this.connected) this.disconnect();
		}
		catch (Exception e) { System.out.println(e); }
	}

        /**
         * Gets the connected state of the mailbox
         */
        public boolean getConnected() {
		return this.connected;
        }

	/**
	 * Send user event to all registered JSMailListeners.  This should only get called by non-GUI components
	 * of the IMAP4 Mailbox.
	 * @param event the event to be dispatched; only JSMailEvents are forwarded
	 * @see COM.elrorio.event.JSMailListener
	 */
	public void dispatchEvent(JSEvent event) {
		if (event instanceof JSMailEvent)
			this.processJSMailEvent((JSMailEvent)event);
	}
   
	/**
	 * Respond to a JSMailEvent.
	 */
	public void processJSMailEvent(JSMailEvent event) {
		this.notifyJSMailListeners(event);
	}

	/**
	 * Add user listener.  User listeners are interested in all mail events, but they should not be
	 * GUI components.
	 * @param listener Listener to be added
	 * @see COM.elrorio.event.JSMailListener
	 */
	public void addJSMailListener(JSMailListener listener) {
		// The listener list is created lazily because it is transient and is null after
		// deserialization.
		if (this.dataListeners == null) this.dataListeners = new Vector();
		this.dataListeners.addElement(listener);
	}
    
	/**
	 * Remove user listener.
	 * @param listener Listener to be removed
	 */
	public void removeJSMailListener(JSMailListener listener) {
		if (this.dataListeners == null) this.dataListeners = new Vector();
		this.dataListeners.removeElement(listener);
	}
    
	/**
	 * Notify all registered JSMailListeners.
	 */
	public void notifyJSMailListeners(JSMailEvent event) {
		if (this.dataListeners == null) this.dataListeners = new Vector();
		// Listeners are notified from a copy, so a listener may add or remove listeners during
		// dispatch.
		Vector listeners = (Vector)this.dataListeners.clone();
		for (int count = 0; count < listeners.size(); count++) {
			JSMailListener listener = (JSMailListener)listeners.elementAt(count);
			listener.updateMailReceived(event);
		}   	
	}

	/**
	 * Gets the root name that the server reports for the mailbox tree, in its reply to
	 * LIST "" "", for use as the reference name of LIST commands.
	 * @return the root name, "" if the server reports an empty one, or null on failure.
	 * @exception IOException if an I/O error occurs
	 */
	public String getRoot() throws IOException {

		// make sure we are logged in
		this.validateState(JSIMAP4SessionInterface.AUTHENTICATED);
		// This reuses key 11, so it cannot nest inside list() as a separate owner of the poller.
		this.pollSuspend(11);

                this.sendServerLine("LIST \"\" \"\""); 
                Vector responses = this.readServerLines();

		if (this.validateServerResponse((String)responses.lastElement()) == 1) {
			responses.removeElement(responses.lastElement());
			this.pollResume(11);
			String line = (String)responses.elementAt(0);
			try {
                            	final char quoteChar = '"';
                        	// The result is the text between the third and fourth double quote of
                        	// the first reply line. Adjacent quotes give "". A line with too few
                        	// quotes ends in the catch and returns null.
                        	int i1 = line.indexOf(quoteChar);
                        	int i2 = line.indexOf(quoteChar, i1+1);
                        	int i3 = line.indexOf(quoteChar, i2+1);
                        	int i4 = line.indexOf(quoteChar, i3+1);
                        	if (i4-i3 == 1) return "";
                        	return line.substring(i3+1, i4);
                	} catch (Exception e) { return null; }
                }
		else {
			this.pollResume(11);
			return null;
		}
	}

	/**
	 * Puts double quotes around a mailbox name containing spaces, completing any
	 * quote that is already present.
	 */
	private String convertMbox(String mbox) {
		final char quoteChar = '"';
		final char spaceChar = ' ';
		int spaceInt = (int)spaceChar;

		// Names without a space are sent as they are. Names with a space get the missing opening
		// or closing quote added. For example, My Mail becomes "My Mail".
		int i1 = mbox.indexOf(" ");
		if (i1 == -1) return mbox;

		if (mbox.startsWith("\"") && mbox.endsWith("\"")) return mbox;
		else if (!mbox.startsWith("\"") && !mbox.endsWith("\""))
			return ("\"" + mbox + "\"");
		else if (!mbox.startsWith("\"") && mbox.endsWith("\""))
			return ("\"" + mbox);
		else if (mbox.startsWith("\"") && !mbox.endsWith("\""))
			return (mbox + "\"");
		return mbox;
	}


	/**
	 * Returns the boundary parameter value that starts at the given index: the quoted value, or
	 * the unquoted value up to the next ';', space or the end.
	 */
	private String boundaryValue(String text, int index) {
		boolean quoted = text.startsWith("\"", index);
		return text.substring(quoted ? index + 1 : index).split(quoted ? "\"" : "[;\\s]", 2)[0];
	}


	/**
	* Returns the filename from a UU encoded message's body
	* @param mimeData -  the String containing the encoded body
 	*/
	private String getUUfilename(String mimeData){

		//Since all we need is in the first line, get the first line
		int newlineIndex = mimeData.indexOf('\n');
		// Only the first line is examined. Data without a newline makes substring throw.
		String prefix = mimeData.substring(0, newlineIndex);

		//Need at least three tokens
		StringTokenizer tokenizer = new StringTokenizer(prefix);
		// For example, "begin 644 report.txt" gives report.txt. Any other first line gives null.
		if (prefix.toLowerCase().startsWith("begin") && tokenizer.countTokens() == 3){
					//skip the beginning
			tokenizer.nextToken();

					//skip the mode stuff
			tokenizer.nextToken();

					//will be at the filename by now
			String filename = tokenizer.nextToken();

			return filename;
		}

		//Not formatted correctly apparently
		return null;
	}

	/**
	* Returns whether the String of data is BinHex encoded and responds to 2 specs:
	* 1) Data starts with (This file must be converted with BinHex 4.0), or
	* 2) It's a continuation of an already ongoing binhex'd message
	* @param mimeData String of data being checked
	* @param binHexFlag Check to see if the string was started somewhere else already
	*/

	private boolean isBinhex(String mimeData, boolean binHexFlag){
		//Need to strip off any leading garbage
		int startIndex = 0;
		int newlineIndex = mimeData.indexOf('\n');

		//The first line might be garbage (?).  If this happens, skip to next newline
		if (newlineIndex == 0) {
			newlineIndex = mimeData.indexOf('\n', 1);
			startIndex = 1;
		}
			
		String prefix = mimeData.substring(startIndex, newlineIndex);

		// binHexFlag forces true regardless of the data.
		if ((prefix.toLowerCase().startsWith("(this file must be converted with binhex 4.0)") )|| binHexFlag) return true;

		return false;
		
	}

	
}
