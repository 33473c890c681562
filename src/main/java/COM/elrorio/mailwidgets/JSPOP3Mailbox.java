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
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class JSPOP3Mailbox implements JSPOP3MailboxInterface, Runnable, Serializable
{
	private JSPOP3SessionInterface session;

	private int			 numberOfMessages;

  private String       line;
	private String		 mimeBoundary;
	private int[] deletedMessages;

	private Thread 	poll;
	/**
	 * Default polling interval in milliseconds: 60 * 10 * 1000 = 600000, which is ten minutes.
	 */
	private int			interval = 60 * 10 * 1000;
	private boolean 	polling = false;
	private String		hostName = "";
	private String		userName = "";
	private String		password = "";
  private boolean	  connected = false;
	private boolean   logged = false;
	private boolean		threadContinue = true;
	private int				codeKey;

	private boolean		debug = false;

	/**
	 * Transient, so listeners are not serialised. Every accessor recreates the vector lazily when
	 * it is null.
	 */
	private transient Vector dataListeners;

	public JSPOP3Mailbox()
	{
	}

	public JSPOP3Mailbox(JSConnection connection) throws IOException
  {
		session = new JSPOP3Session();
		connect(connection.hostName);
		login(connection.userName, connection.password);
  }

	public JSPOP3Mailbox(JSPOP3SessionInterface session)
	{

		this.session = session;
	}

	/**
	 * Connects to the mail server.
	 *
	 * @param connection Connection object containing Internet address, login name,
	 * 				password, host system, user header, user footer, etc.  See JSConnection.
	 * @throws IOException
	 * @exception JSSessionStateException When the mailbox session is in an illegal
	 * 				server state.
	 * @exception JSServerCommandException When there is a problem with the server.
	 */
	public int connect(JSConnection connection) throws IOException
	{
		connect(connection.getHostName());
		login(connection.getUserName(), connection.getPassword());

		return 1;
	}

/**
     * Connects to an Internet address.
     *
     * @param hostName String representation of the Internet address.
     * @throws IOException
     * @exception JSSessionStateException When the mailbox session is in an illegal
     * 				server state.
     * @exception JSServerCommandException When there is a problem with the server.
     */
	public int connect(String hostName) throws IOException
	{

		if (session == null) {
			session = new JSPOP3Session();
		}

		if (connected) {
			disconnect();
		}

		session.connect(hostName);

		connected = true;
		this.hostName = hostName;

		return 1;

	}

/**
     * Connects to an Internet address.
     *
     * @param address InetAddress object representing the address to which we connect.
     * @throws IOException
     * @exception JSSessionStateException When the mailbox session is in an illegal
     * 				server state.
     * @exception JSServerCommandException When there is a problem with the server.
     */
	public int connect(InetAddress address) throws IOException
	{
		return connect(address.getHostName());
	}

	/**
	 * Logs onto the mail server.
     *
     * @param userName Login name associated with the account.
     * @param password Password associated with the account.
     * @throws IOException
     * @exception JSSessionStateException When the mailbox session is in an illegal
     * 				server state.
     * @exception JSServerCommandException When there is a problem with the server.
     */
	public int login(String userName, String password) throws IOException
	{
		numberOfMessages = 0;

		// The session may be in AUTHORIZATION or UPDATE before login. If it is in neither,
		// the second check throws with "UPDATE".
		try {
			validateState(JSPOP3SessionInterface.AUTHORIZATION);
		}
		catch (IOException e) {
			validateState(JSPOP3SessionInterface.UPDATE);
		}

		session.login(userName, password);

		validateState(JSPOP3SessionInterface.TRANSACTION);

		sendServerLine("STAT");
		// STAT answers "+OK count octets", so token 2 is the message count. For example, "+OK 3
		// 1200" gives 3. The ID and size arrays below are sized from this cached value.
		numberOfMessages = new Integer(session.retrieveToken(readServerLine(), " ", 2)).intValue();

		logged = true;
		this.userName = userName;
	  this.password = password;

		return 1;
	}

	/**
	 * Logs off of the server.
     *
	 * @exception JSSessionStateException When the mailbox session is in an illegal
     * 				server state.
     * @exception JSServerCommandException When there is a problem with the server.
     */
	public int logout() throws IOException
	{
		// Key 0 halts the poll thread without claiming the suspend token, so nothing later tries
		// to resume it. The poll reference is cleared below.
		pollSuspend(0);

		validateState(JSPOP3SessionInterface.TRANSACTION);

			session.logout();
			deletedMessages = null;
			logged = false;
			connected = false;
			polling = false;
			poll = null;


		return 1;
	}

	/**
     * Disconnects from the server.
     *
     * @exception JSSessionStateException When the mailbox session is in an illegal
     * 				server state.
     * @exception JSServerCommandException When there is a problem with the server.
     */
	public int disconnect() throws IOException
	{
		pollSuspend(0);


				session.disconnect();

			deletedMessages = null;
			connected = false;
  			logged = false;
	  		polling = false;
			poll = null;


		return 1;
	}

	/**
	 * Reestablishes the connection to the server.
     *
     * @exception JSSessionStateException When the mailbox session is in an illegal
     * 				server state.
     * @exception JSServerCommandException When there is a problem with the server.
     */
	public int updateMailbox() throws IOException
	{
		// The state is checked after suspending. A failed check therefore leaves polling stopped
		// through validateState.
		pollSuspend(21);
		try {
		validateState(JSPOP3SessionInterface.TRANSACTION);
		updateMailboxImpl();
		pollResume(21);
		return 1;
		} finally {
			pollResume(21);
		}
	}

	/**
	 * Rebuilds the session from scratch. It logs out (or disconnects if only connected), clears
	 * the flags and the local deletion list, connects and logs in again, and then refreshes
	 * numberOfMessages with STAT. Because the old session was closed, deletions sent during it are
	 * committed by the server; this is why deletedMessages is reset.
	 */
	private synchronized int updateMailboxImpl() throws IOException
	{
		if (logged) {
			// Logout is tried first because a logged-in session also counts as connected.
			// Disconnect is needed only when login never happened.
			session.logout();
		}
		else if (connected) {
		  session.disconnect();
	  }

		connected = false;
  	logged = false;
	  deletedMessages = null;

		session.connect(hostName);
		connected = true;

	  session.login(userName, password);
    logged = true;

		validateState(JSPOP3SessionInterface.TRANSACTION);

		session.sendServerLine("STAT");
		numberOfMessages = new Integer(session.retrieveToken(session.readServerLine(), " ", 2)).intValue();

		return 1;
	}

	/**
	 * Logs in again like updateMailboxImpl, for polling, but keeps the deletions marked so far:
	 * RSET clears them before the old session is closed, so they are not committed, and they are
	 * marked again on the new session.
	 */
	private synchronized void updateMailboxKeepingMarks() throws IOException
	{
		int[] marked = deletedMessages;
		session.sendServerLine("RSET");
		session.readServerLine();
		updateMailboxImpl();
		for (int count = 0; marked != null && count < marked.length; count++) {
			session.sendServerLine("DELE " + marked[count]);
			session.readServerLine();
		}
		deletedMessages = marked;
	}

	/**
	 * Returns the number of messages in the mailbox as reported by the last
     * STAT command.
     *
     * @throws IOException
     * @return Number of messages currently in the mailbox on the mail server.
     */
	public int retrieveNumberOfMessages() throws IOException
	{
		return numberOfMessages;
	}

	/**
	 * Retrieves the message corresponding to the specified number.  If the value
     * passed as the argument is 1, message 1 will be retrieved.
     *
     * @param messageIndex Number of the message to retrieve.
     * @throws IOException
     * @exception JSServerCommandException When there is a problem with the server.
     * @exception JSSessionStateException When the mailbox session is in an illegal
     * 				server state.
     * @return	The email message at the specified index.
     */
	public JSMessage retrieveMessage(int messageIndex) throws IOException
	{
		pollSuspend(23);
		try {

		validateState(JSPOP3SessionInterface.TRANSACTION);

		mimeBoundary = null;

		String dashMime = null, dashMimeDash = null;

		JSMessage messageReceived = new JSMessage();
		messageReceived.setHeader(retrieveHeader(messageIndex));
		String returnChar = new String("\n");
		String nextLine = "";

		boolean uuFlag = false, binHexFlag = false;
		String attachmentData = "";

		StringBuffer attachmentBuffer = new StringBuffer();

		StringBuffer rawHeaders = new StringBuffer();

		String bodyEncoding = null, altBoundary = null;


		// Headers are first fetched separately with TOP n 0, which also records mimeBoundary. The
		// full message is then read again here with RETR.
		sendServerLine(new StringBuffer("RETR ").append(messageIndex).toString());
		if (validateServerResponse(readServerLine()) != 1)
    {
			pollResume(23);
			return null;
		}
		// if not received, exception thrown

		// a valid return:
		mimeBoundary = null;
	    String sHeader[] = new String[2];
	    sHeader[0] = "";
	    sHeader[1] = "";

		do {
			// On the first pass line holds the RETR status line that validateServerResponse
			// stored. Header parsing only begins after that "+OK" line is seen.
			if (!line.trim().equals("."))
      {
			if (line.substring(0, 3).equalsIgnoreCase("+OK"))
      {
			    	String tempString = new String();
				StringBuffer bodyBuffer = new StringBuffer();
				int sHeaderpos1;

				while (true)
        {
						// The header block ends at the first empty line. From then on line always
						// holds the current header and nextLine the one after it, so folded
						// continuation lines can be joined on.
						if (line.trim().equals("")) {break;}
 					nextLine = readServerLine();

					if(nextLine == null)
          {
						pollResume(23);
            return null;
          }

					rawHeaders.append(nextLine);
          rawHeaders.append("\n");

          sHeaderpos1 = line.indexOf(':');

          if (sHeaderpos1 != -1)        {
          	// Continuation lines that start with a space or tab are appended to the current header
          	// with a single space before the header is split at its first colon.
          	while (nextLine.startsWith(" ") || nextLine.startsWith("\t")) {
              	line = new StringBuffer(line).append(" ").append(nextLine.trim()).toString();
                nextLine = readServerLine();
                rawHeaders.append(nextLine);
                rawHeaders.append("\n");
				}
             	sHeader[0] = line.substring(0,sHeaderpos1).trim().toLowerCase();
              sHeader[1] = line.substring((sHeaderpos1+1),line.length()).trim();


          }

					if (sHeader[0].startsWith("content-type"))
          {
						if (sHeader[1].toLowerCase().startsWith("multipart"))
           	{
								 	// A multipart Content-Type may carry its boundary parameter on
								 	// later lines. Lines are appended until an '=' appears.
								 	while ((sHeaderpos1 = sHeader[1].indexOf('=')) == -1)
               	{
									line = readServerLine();
									if (line == null)
                  {
										pollResume(23);
                		return null;
           			}
  						sHeader[1] = new StringBuffer(sHeader[1]).append(line).toString();

              	}
								//Find the MIME line boundary
								mimeBoundary = boundaryValue(sHeader[1]);
								dashMime = new StringBuffer("--").append(mimeBoundary).toString();
								dashMimeDash = new StringBuffer("--").append(mimeBoundary).append("--").toString();

               	messageReceived.setHeaderElement(sHeader[0], sHeader[1]);
           		}
       		}
					else if (sHeader[0].startsWith("content-transfer-encoding"))
         	{
           	bodyEncoding = sHeader[1].toLowerCase().trim();
       		}

					line = nextLine;
				}

			messageReceived.setRawHeaders(rawHeaders.toString());
				line = readServerLine();
				if(line == null)
           	{
					pollResume(23);
             	return null;
       		}

				// A lone "." ends the body only when at most one byte is still waiting on the
				// stream. This keeps a "." that arrived early from ending the read while more data
				// is still buffered.
				while ((!line.trim().equals(".")) || (session.retrieveInputStream().available() > 1))
        {
					nextLine = readServerLine();
					if(nextLine == null)
           	{
						pollResume(23);
             	return null;
       		}

					if (mimeBoundary != null)
           	{

						messageReceived.setMIMEEncoding(true);
						int maxlen = 0;
						boolean gotMimeFilename = false;
						String attachmentFileName = "Untitled attachment";
						Vector attFileNames = new Vector();
						String type = "", encoding = "";
						boolean gotMessageText = false;

						StringBuffer mimeData = new StringBuffer("");
						String mimeByteData;

						// At a part delimiter the part headers are read first. A part with no
						// Content or X- headers is taken as the message text, and its lines are
						// copied into the body until the next delimiter.
						if (line.trim().equals(dashMime))
						{
							line = nextLine;
										if (!gotMessageText) {
								String testline;
											if(nextLine == null)
											{
												pollResume(23);
													return null;
										}
									  while (true) {
												if (line.toLowerCase().startsWith("content") || line.toLowerCase().startsWith("x-")) {
											nextLine = readServerLine();

											if (line.toLowerCase().startsWith("content-transfer-encoding")) {
												bodyEncoding = session.retrieveToken(line, ":;", 2);
											}
													else if (line.toLowerCase().startsWith("content-type")) {
														String tester = session.retrieveToken(line, ":;", 2);
														// For a multipart/alternative part, the alternative
														// boundary is the value of the boundary parameter,
														// quoted or not. It is read from this line, or from
														// the next line when "boundary" is not on this one.
														if (tester.toLowerCase().trim().equals("multipart/alternative")) {
															int testIndex;

															if ( (testIndex = line.indexOf("boundary")) == -1) {
																testline = nextLine;
															altBoundary = boundaryValue(testline);
														}
														else {
															altBoundary = boundaryValue(line);
														}
														messageReceived.setAltMIMEBoundary(altBoundary);
													}
												}
										  if(nextLine == null)
											{
													pollResume(23);
												return null;
										 }

											  while ((nextLine.startsWith(" ") || nextLine.startsWith("\t"))) {
												   line = new StringBuffer(line).append(" ").append(nextLine.trim()).toString();
													if ((nextLine = readServerLine()) == null) {
														pollResume(23);
														return null;
													}
											}



													line = nextLine;
									}
										 else {
											// the first part without content headers is the message text
											while (!line.trim().equals(dashMime) && !line.trim().equals(dashMimeDash)) {
												nextLine = readServerLine();
												bodyBuffer.append(unstuff(line));
												bodyBuffer.append('\n');
												if (nextLine == null) {
													pollResume(23);
													return null;
												}
												line = nextLine;
											}
											line = nextLine;
													gotMessageText = true;
											 break;
									}
								}
							}

							// Reads the remaining parts one at a time, up to the terminating ".". For
							// each part, mimeData and the filename flag start fresh, and headers are
							// read until a line no longer starts with "content".
							while (!line.equals(".")) {
								line = readServerLine();
								if(line == null || line.trim().equals("."))
                {	nextLine = null;
									break;
              }

								nextLine = readServerLine();

								mimeData.setLength(0);
								gotMimeFilename = false;

								if(nextLine == null)
                				{
									pollResume(23);
                  				return null;
                		  }

								while (! line.trim().equals(".") && line.toLowerCase().startsWith("content")  ) {
									if (! nextLine.trim().equals(".")) {
									while ((nextLine.startsWith(" ") || nextLine.startsWith("\t")) && ! nextLine.trim().equals(".")) {
											line = new StringBuffer(line).append(" ").append(nextLine.trim()).toString();
											 nextLine = readServerLine();
									}
									}


									if (line.toLowerCase().startsWith("content-type")) {
										type = session.retrieveToken(line, ":;", 2);
									}
									if(line.toLowerCase().startsWith("content-transfer-encoding")) {
										encoding = session.retrieveToken(line, ":;", 2);
									}

									int quoteIndex = -1;
									int nameIndex = -1;
									// A header containing "name" supplies the attachment filename:
									// the quoted value, or the value after '=' when it is unquoted.
									// Without one, message/rfc822 and text/html parts get generic
									// names, and anything else stays "Untitled attachment".
									if ( (nameIndex = line.indexOf("name")) != -1) {
										quoteIndex = line.indexOf ('\"', nameIndex);
										attachmentFileName = (quoteIndex == -1) ? line.substring(line.indexOf('=', nameIndex) + 1).trim() : line.substring(quoteIndex+1, line.length()-1);
										gotMimeFilename = true;
									}
									else {
										type = type.trim().toLowerCase();

										if (type.startsWith("message/rfc822")) {
											attachmentFileName = "Message attachment";
										}
										else if (type.toLowerCase().startsWith("text/html")) {
											attachmentFileName = "HTML attachment";
   										}
									}


									line = nextLine;

									if (line.trim().equals(".") && session.retrieveInputStream().available() <= 1) {
										nextLine = null;
										break;
									}

									else {
										nextLine = readServerLine();
									}
								}

								line = nextLine;
 								while (!line.equals(dashMime) && !line.equals(dashMimeDash) && !line.trim().equals(".")) {
									nextLine = readServerLine();

									if (nextLine == null) {
										pollResume(23);
										return null;
									}

									// A blank line directly before a delimiter is left out of the
									// part data, so the trailing CRLF that separates parts does
									// not become part of the attachment.
									if ((! nextLine.equals(dashMime) && ! nextLine.equals(dashMimeDash)) || (! line.trim().equals("") )) {
										mimeData.append(unstuff(line));
										mimeData.append(returnChar);
									}
									line = nextLine;
								}
							if (!mimeData.toString().trim().equals("")) {

									// Parts default to the base64 decoder. The base64 branch below
									// relies on a decoder being present.
									if (messageReceived.getDecoder() == null)
                    				{
										messageReceived.setDecoderType(JSMessageInterface.BASE64);
                  				}
			 						try
                             				{

                              				if (encoding.trim().toLowerCase().equals("base64")) {
													mimeByteData = messageReceived.getDecoder().processData(mimeData.toString());
											}

											else if (encoding.trim().toLowerCase().equals("quoted-printable")) {
													ByteBuf buf1 = new ByteBuf(mimeData.toString());
												ByteBuf buf2 = new ByteBuf();
												MimeQuotedPrintableDecoder qpDec = new MimeQuotedPrintableDecoder();
												qpDec.translate(buf1, buf2);
												mimeByteData = buf2.toString();
											}
											else if (encoding.trim().toLowerCase().equals("x-uuencode") || encoding.trim().toLowerCase().equals("uuencode")) {
												ByteBuf buf1 = new ByteBuf(mimeData.toString());
												ByteBuf buf2 = new ByteBuf();
												MimeUUDecoder uuDec = new MimeUUDecoder();
												uuDec.translate(buf1, buf2);
												mimeByteData = buf2.toString();
           									}
											else {
												mimeByteData = mimeData.toString();
											// Unrecognised encodings are kept as raw text. A part
											// whose first line is the BinHex 4.0 banner gets
											// ".hqx" added to its name.
											if( isBinhex(mimeByteData, binHexFlag) )
											{
												attachmentFileName = new StringBuffer(attachmentFileName).append(".hqx").toString();
									  		}
											}

										// Duplicate names are made unique by numbering before the
										// last period, or at the end when there is no extension.
										// For example, "a.txt" becomes "a(1).txt" and "a" becomes
										// "a(1)". Numbering stops at 99, so name 100 and later
										// reuse the last one tried.
										if (attFileNames.contains(attachmentFileName)) {
										  	int lastPeriod = attachmentFileName.lastIndexOf('.');
										  	int lastChar = attachmentFileName.length() - 1;
										  	if ( lastPeriod == -1 || lastPeriod == lastChar ) {
										    	String tester = attachmentFileName;
										    	for(int x=1; x<100 && attFileNames.contains(tester); x++) {
										      		tester = new StringBuffer(attachmentFileName).append("(").append(x).append(")").toString();
									      }
									      attachmentFileName = tester;
											}
									  		else {
									    		String before = attachmentFileName.substring(0,lastPeriod);
									    		String after = attachmentFileName.substring(lastPeriod+1);
									    		String tester = attachmentFileName;
									    		for (int x = 1; x <100 && attFileNames.contains(tester); x++) {
									      			tester = new StringBuffer(before).append("(").append(x).append(").").append(after).toString();
									    	}
									    	attachmentFileName = tester;
										  }
										}
										messageReceived.setAttachment(attachmentFileName, mimeByteData);
										messageReceived.setAttachmentContent(attachmentFileName, type, encoding);
										attFileNames.addElement(attachmentFileName);
										attachmentFileName = "Untitled attachment";
										type = ""; encoding = "";
                				        }
                				        catch(Exception e)
                				        {
                  							 // A decoding failure loses only this part. The
                  							 // remaining parts and the message text are still
                  							 // processed.
                  							 System.out.println(e);
                 						}
         						}


							if (nextLine != null) {
								line = nextLine;
							}
           					}
					}
					if (nextLine != null) {
						line = nextLine;
					}
					}

					else if (!line.trim().equals("."))
          {

						StringTokenizer tokenizer = new StringTokenizer(line);
					// Without MIME, a "begin mode name" line with exactly three tokens starts
					// uuencoded data. Lines are collected until one starts with "end", then
					// decoded and stored under the name from the begin line.
					if (line.toLowerCase().startsWith("begin") && tokenizer.countTokens() == 3 || uuFlag) {

		                messageReceived.setDecoderType(JSMessageInterface.UU);
           			    attachmentBuffer.append(unstuff(line));
               			attachmentBuffer.append('\n');
       	          		messageReceived.setMIMEEncoding(false);
         	          	uuFlag = true;
              	    	if(line.toLowerCase().startsWith("end"))
              			{
							attachmentData = attachmentBuffer.toString();

							ByteBuf buf1 = new ByteBuf(attachmentData);
							ByteBuf buf2 = new ByteBuf();
							MimeUUDecoder uuDec = new MimeUUDecoder();
							uuDec.translate(buf1, buf2);
							String decodedData = buf2.toString();
						    String uuFilename = getUUfilename(attachmentData);
							messageReceived.setAttachment(uuFilename, decodedData);
                		  	uuFlag = false;
              				attachmentData = "";
							attachmentBuffer = new StringBuffer();
						}
					}

					else if(line.toLowerCase().startsWith("(this file must be converted with binhex 4.0)") || binHexFlag)
            {
							attachmentBuffer.append(unstuff(line));
                        	attachmentBuffer.append('\n');
                     	  messageReceived.setMIMEEncoding(false);
                      	  binHexFlag = true;
                       	  if(line.endsWith(":"))
            				{
							attachmentData = attachmentBuffer.toString();
							messageReceived.setAttachment("Encoded-BinHex-Data.hqx", attachmentData);
                      	  	binHexFlag = false;
              				attachmentData = "";
						  	attachmentBuffer = new StringBuffer();
                		}
            }
            else {
									bodyBuffer.append(unstuff(line));
									bodyBuffer.append(returnChar);
            }

						if (nextLine != null) {
							line = nextLine;
						}
					}
				}

					// Any bytes still unread after the terminator are discarded, so they are not
					// taken as the reply to the next command.
					int numLeft = session.retrieveInputStream().available();

					if(numLeft > 0) {
						session.clearInputStream();
				}

					tempString = bodyBuffer.toString();

					// The body encoding comes from the top-level header, or from the last part
					// header that set it. Only base64 and quoted-printable are decoded; anything
					// else is returned as-is.
					if (bodyEncoding != null) {
						if (bodyEncoding.trim().toLowerCase().equals("base64")) {

							JSBase64Decoder b64decoder = new JSBase64Decoder();

							String decodedBody = b64decoder.processData(tempString);
							tempString = decodedBody;
					}
						else if (bodyEncoding.trim().toLowerCase().equals("quoted-printable")) {
							ByteBuf buf1 = new ByteBuf(tempString);
							ByteBuf buf2 = new ByteBuf();
							MimeQuotedPrintableDecoder qpDec = new MimeQuotedPrintableDecoder();
							qpDec.translate(buf1, buf2);
							String decodedBody = buf2.toString();
							tempString = decodedBody;
					}
					}

					messageReceived.setMessageText(tempString);
					pollResume(23);
					return messageReceived;
				}
				pollResume(23);
				return null;
			}
		} while ((line = readServerLine()) != null);

		pollResume(23);
		return null;
		} finally {
			pollResume(23);
		}
	}

	/**
	 * Retrieves the header of the specified message.
     *
     * @param messageIndex Index of the message to retrieve header for.
     * @throws IOException
     * @exception JSSessionStateException When the mailbox session is in an illegal
     * 							server state.
     * @exception JSServerCommandException When there is a problem with the server.
     * @return Header of the email message at the specified index.
     */
	public Hashtable retrieveHeader(int messageIndex) throws IOException
	{
		String nextLine = "";

		pollSuspend(2);
		try {

		validateState(JSPOP3SessionInterface.TRANSACTION);


		// TOP n 0 asks for the headers and no body lines.
		sendServerLine(new StringBuffer("TOP ").append(String.valueOf(messageIndex)).append(" 0").toString());
      	if ( validateServerResponse( readServerLine() ) != 1)
        {
			pollResume(2);
			return null;
		}

		Hashtable header = new Hashtable();

		if (line.substring(0,3).equalsIgnoreCase("+OK"))
     	{
			int index = -1;
			String tempString = new String();
	    	String lastKey = "";
			String sHeader[] = new String[2];

			if((line = readServerLine()) == null)
       	  	{
				pollResume(2);
				return null;
			}

outer:
			while ( ! line.equals("") && ! line.equals("\r\n") &&  ! line.equals("\n\r")) {
				nextLine = readServerLine();

				// if the line starts with a space:
				if (line.startsWith(" ") || line.startsWith("\t"))	{
					tempString = (String)header.get(lastKey); // get previous element
				tempString = new StringBuffer(String.valueOf(tempString)).append(" ").append(line.trim()).toString();
					if((line = readServerLine()) == null) 		{
						pollResume(2);
						return null;
					}
					inner: while (true) {
						if (line.startsWith(" ") || line.startsWith("\t")) {
							tempString = new StringBuffer(tempString).append(" ").append(line.trim()).toString();

						}
						else {
							break inner;
						}
						if((line = readServerLine()) == null)  	{
							pollResume(2);
							return null;
						}
					}
					header.remove(lastKey);
					header.put(lastKey, tempString);

				// nextLine is set to the first unfolded line so the outer loop's line = nextLine
				// step picks it up. The continue skips that step, however, and line already holds
				// the same value.
				nextLine = line;

				continue outer;
				}

				while (nextLine.startsWith(" ") || nextLine.startsWith("\t"))	{
					line = new StringBuffer(line).append(" ").append(nextLine.trim()).toString();
					nextLine = readServerLine();
				}

				index = line.indexOf(':');
				// Splits at the first colon. The name is lowercased and trimmed, so lookups in the
				// returned table use lowercase keys.
				sHeader[0] = line.substring(0,index).trim().toLowerCase();
				sHeader[1] = line.substring((index+1),line.length()).trim();

				if(sHeader[0].startsWith("content-type")) {
					if(sHeader[1].toLowerCase().startsWith("multipart")) {
						int sHeaderpos1;
						//locate mime field in sHeader
						while((sHeaderpos1 = sHeader[1].indexOf('=')) == -1) {
					line = readServerLine();
							if(line == null) {
								pollResume(2);
								return null;
							}
							sHeader[1] = new StringBuffer(sHeader[1]).append(line).toString();
						}
						//Find the MIME line boundary
						mimeBoundary = boundaryValue(sHeader[1]);
					}
				}
					lastKey = sHeader[0];
					header.put(sHeader[0], sHeader[1]);
					line = nextLine;
					if(line == null) {
						pollResume(2);
						return null;
					}
			}

			if((line = readServerLine()) == null)
			{
				pollResume(2);
				return null;
			}
		}

		// Drains whatever is left of the TOP reply, including the terminating ".".
		while(session.retrieveInputStream().available() > 0)
			line = readServerLine();

			pollResume(2);
		return header;
		} finally {
			pollResume(2);
		}
	}

	/**
     * Marks a specified message for deletion.  The actual deletion is not
     * executed by the server until the session is closed.
     *
     * @param messageIndex Index of the message to be deleted.
     * @throws IOException
     * @exception JSServerCommandException When there is a problem with the server.
     * @exception JSSessionStateException When the mailbox session is in an illegal
     * 				server state.
     */
   	public int deleteMessage(int messageIndex) throws IOException
	{
		pollSuspend(44);
		try {
		validateState(JSPOP3SessionInterface.TRANSACTION);

    		sendServerLine(new StringBuffer("DELE ").append(String.valueOf(messageIndex)).toString());
    	validateServerResponse(readServerLine());

		//mark for deletion
	if (deletedMessages != null)
    {
    		// Grows the local list by one entry per call. The same index can appear more than once
    		// if DELE is repeated.
    		int temp[] = new int [deletedMessages.length + 1];
      	for (int count = 0; count < deletedMessages.length; count++)
          		temp[count] = deletedMessages[count];
      	temp[temp.length - 1] = messageIndex;
      	deletedMessages = temp;
	}

	else
   	{
      	deletedMessages = new int[1];
      	deletedMessages[0] = messageIndex;
	}

	pollResume(44);
		return 1;
		} finally {
			pollResume(44);
		}
	}



	/**
	 * Unmarks all messages marked for deletion.
	 *
	 * @throws IOException
	 * @exception JSServerCommandException When there is a problem with the server
	 * @exception JSSessionStateException When the session is in an illegal state
	 */
	public int undeleteMessages() throws IOException
	{
		pollSuspend(51);
		try {
		validateState(JSPOP3SessionInterface.TRANSACTION);

		sendServerLine("RSET");
		validateServerResponse(readServerLine());

		deletedMessages = null;
		pollResume(51);
		return 1;
		} finally {
			pollResume(51);
		}
	}

	/**
	 * Unmarks a message marked for deletion.
	 *
	 * @param messageIndex Index of the message to unmark for deletion.
	 *
	 * @throws IOException
	 * @throws	JSServerCommandException When there is a problem with the server
	 * @throws	JSSessionStateException When the session is in an illegal state
	 */
	public int undeleteMessage(int messageIndex) throws IOException
	{
		pollSuspend(14);
		try {
		validateState(JSPOP3SessionInterface.TRANSACTION);

		// Per-message undelete is built on RSET, which clears every mark on the server, followed
		// by DELE again for every other marked index. For example, marks [3, 5, 7] with 5
		// undeleted end as [3, 7].
		for(int count = 0; deletedMessages != null && count < deletedMessages.length; count++) {
			if(deletedMessages[count] == messageIndex) {
				int  length   = deletedMessages.length;
				int[] marked = deletedMessages;
				undeleteMessages();

				if (length == 1) {
					pollResume(14);
					return 1;
				}

				int temp[] = new int[length - 1];
				int flag = 0;
				for(count = 0; count < length; count++) {
					if (marked[count] != messageIndex) {
						deleteMessage(marked[count]);
						// After the removed index is passed, flag is -1, so later entries shift
						// one slot left into the shorter array.
						temp[count +flag] = marked[count];
					}
					else {
						flag = -1;
					}
				}

				// Replaces the list that the deleteMessage calls above rebuilt, because
				// undeleteMessages had set it to null.
				deletedMessages = temp;
				pollResume(14);
				return 1;
			}
		}

		pollResume(14);
	    // Reached when the index is not in the local list. The server is not contacted.
	    throw new JSServerCommandException("Message status not deleted");
		} finally {
			pollResume(14);
		}
	}

	/**
	 * This message returns the unique ID assigned to a message.
	 *
	 * @param messageIndex Index of the message to retrieve ID for.
	 *
	 * @throws IOException
	 * @throws JSServerCommandException When there is a problem with the server
	 * @throws JSSessionStateException When the session is in an illegal state
	 */

	public String retrieveMessageID(int messageIndex) throws IOException
	{
		pollSuspend(7);
		try {
		validateState(JSPOP3SessionInterface.TRANSACTION);

		sendServerLine(new StringBuffer("UIDL ").append(messageIndex).toString());

		if (validateServerResponse(readServerLine()) == 1) {
			pollResume(7);
			// UIDL n answers "+OK n uid", so the ID is token 3.
			return session.retrieveToken(line, " ", 3);
		}
		else {
			pollResume(7);
			return null;
		}
		} finally {
			pollResume(7);
		}
	}

	/**
	 * This message returns an string array containing the unique IDs assigned to each
	 * message
	 *
	 * @throws IOException
	 * @throws JSServerCommandException When there is a problem with the server
	 * @throws JSSessionStateException When the session is in an illegal state
	 */
	public String[] retrieveMessageIDs() throws IOException
	{
		pollSuspend(51);
		try {
		validateState(JSPOP3SessionInterface.TRANSACTION);

		sendServerLine("UIDL");
		if(validateServerResponse(readServerLine()) == 1){
			// Listing lines have the form "n uid", so the ID is token 2 and goes to ids[n - 1]. The
			// array size comes from the count cached at the last STAT. A message marked deleted is
			// not listed and keeps a null entry, so the listing is read up to its terminating ".".
			String ids[] = new String[numberOfMessages];
			for(line = readServerLine(); line != null && !line.equals("."); line = readServerLine()) {
				int number = new Integer(session.retrieveToken(line, " ", 1)).intValue();
				if (number <= numberOfMessages)
					ids[number - 1] = session.retrieveToken(line, " ", 2);
			}
			while (session.retrieveInputStream().available() > 0)
				readServerLine();

			pollResume(51);
			return ids;
		}
		pollResume(51);
		return null;
		} finally {
			pollResume(51);
		}
	}

	/**
	 * This message returns an array of integer types representing the size in bytes assigned
     * to each message
     *
     * @throws IOException
     * @throws JSServerCommandException When there is a problem with the server
     * @throws JSSessionStateException When the session is in an illegal state
     */
	public int[] retrieveMessageSizes() throws IOException
	{
		pollSuspend(36);
		try {
		validateState(JSPOP3SessionInterface.TRANSACTION);

		sendServerLine("LIST");
		if(validateServerResponse(readServerLine()) == 1){
			int sizes[] = new int[numberOfMessages];

			for(line = readServerLine(); line != null && !line.equals("."); line = readServerLine()) {
				// LIST lines have the form "n size", so the size is token 2, with sizes[0] for
				// message 1. A message marked deleted is not listed and keeps the size 0.
				int number = new Integer(session.retrieveToken(line, " ", 1)).intValue();
				if (number <= numberOfMessages)
					sizes[number - 1] = new Integer(session.retrieveToken(line, " ", 2)).intValue();
			}

			while (session.retrieveInputStream().available() > 0)
				readServerLine();

			pollResume(36);
			return sizes;
		}
		pollResume(36);
		return null;
		} finally {
			pollResume(36);
		}
	}

	/**
	 * Returns the size in bytes of the specified message, or -1 if the server
	 * does not answer with +OK.
	 */
	public int retrieveMessageSize(int index) throws IOException
	{
		pollSuspend(46);
		try {
		validateState(JSPOP3SessionInterface.TRANSACTION);

		sendServerLine("LIST " + index);

		line = readServerLine();
		if(line.toUpperCase().trim().startsWith("+OK")) {
			pollResume(46);
			// The single-message reply has the form "+OK n size", so the size is token 3.
			return new Integer(session.retrieveToken(line, " ", 3)).intValue();
		}
		else {
			pollResume(46);
			return -1;
		}
		} finally {
			pollResume(46);
		}
	}

	/**
	 * Retrieves the first i lines of the message corresponding to the specified
	 * number.  If the value passed as the argument is 1, message 1 will be
	 * retrieved.
	 */
	public String[] retrievePartialMessage(int messageIndex, int amount) throws IOException
	{
		pollSuspend(46);
		try {
		validateState(JSPOP3SessionInterface.TRANSACTION);
		sendServerLine(new StringBuffer("TOP ").append(messageIndex).append(" ").append(amount).toString());

       if (validateServerResponse(readServerLine()) == 1) {
          line = readServerLine();
			// Skips the header block up to the first blank line, so only body lines are collected.
			while (!line.trim().equals("") && ! line.startsWith("\r") && ! line.startsWith("\n"))
			{
				line = readServerLine();
                  }
			// Holds at most amount lines. Slots stay null when the message body is shorter.
			String[] returnLines = new String[amount];
          int count = 0;

          while (count < amount)
			{
				String tempString = readServerLine();

				if (tempString.trim().equals("."))
				{
					break;
                  }
				else
				{
                           returnLines[count] = unstuff(tempString);
                         	count = count + 1;
                  }
          }

			while (session.retrieveInputStream().available() > 0)
				readServerLine();

			pollResume(46);
			return returnLines;
	 }
       else
       {
			pollResume(46);
			return null;
       }
		} finally {
			pollResume(46);
		}
	}

    /**
     * Validates server response.
     *
     * @param response Server response line.
     * @throws IOException
     * @exception JSServerCommandException When there is a problem with the server.
     * @return 1 if the response is not an error response.
     */
	private int validateServerResponse(String response) throws IOException
	{
    	// Stores the response in the line field before checking it. Callers such as
    	// retrieveHeader, retrieveMessage and retrieveMessageID read line afterwards instead of
    	// keeping the returned value.
    	line = response;

		if (response == null)
		{
			throw new JSServerCommandException("null server response");
		}

		// A reply counts as an error only when its first space-separated token is "-err", compared
		// without regard to case. Any other reply returns 1, so callers comparing against 1 only
		// ever see success or an exception.
		if (session.retrieveToken(response, " ", 1).toLowerCase().equals("-err"))
		{
			throw new JSServerCommandException(line);
		}

		return 1;
	}

    /**
     * Validates current server state.
     *
     * @param state Desired server state.
     * @throws IOException
     * @exception JSSessionStateException When the mailbox session is in an illegal
     * 				server state.
     */
	private void validateState(int state) throws IOException
	{
		// The exception message names the state that was expected.
		if (session.retrieveState() != state)
		{
    			switch (state)
			{
				case JSPOP3SessionInterface.AUTHORIZATION:
					throw new JSSessionStateException("AUTHORIZATION");
				case JSPOP3SessionInterface.TRANSACTION:
					// A failed TRANSACTION check stops polling before throwing, so the background
					// thread does not keep working on a session that is out of step. The operation's
					// token is given up first, so its pollResume does not start the thread again.
					codeKey = 0;
					pollSuspend(0);
					throw new JSSessionStateException("TRANSACTION");
				case JSPOP3SessionInterface.UPDATE:
					throw new JSSessionStateException("UPDATE");
      		}
		}
	}

    /**
     * Sends a line to the server after checking the connection.
     */
  public int sendServerLine(String line)
  {
		// Every command goes through checkConnection first. A dropped session is therefore
		// re-established transparently before the command is sent.
		if( checkConnection() == -1 )
    {
			return -1;
    }
    pollSuspend(32);
    if(debug)
		{
		  System.out.println(line);
		}
		session.sendServerLine(line);
    pollResume(32);
    return 1;
  }

    /**
     * Reads a line from the server.
     */
	public String readServerLine()
               {
		String line = session.readServerLine();

	if(debug)
		{

	if (line != null)
   	{
		System.out.println(line);
	}
		else
   	{
		System.out.println("Null server response");
	}
		}

              	return line;
          	}

	/**
	 * Runs only in TRANSACTION state, where it probes the link with NOOP. On any failure it
	 * reconnects and logs in again with the stored host and credentials, then sends a second NOOP.
	 * It returns -1 only when the reconnect throws or the second NOOP gets no reply. In any other
	 * state it returns 1 without touching the server.
	 */
	private int checkConnection()
	{
		if (session.retrieveState() == 1)
      	{
			session.sendServerLine("NOOP");
				String line = session.readServerLine();
				boolean failure = false;
    		try
    		{
    			validateServerResponse(line);

    			if(debug)
    				System.out.println("CONNECTION IS OK");

    			return 1;
            }
      		catch (Exception e)
        	{
    			failure = true;
            }

	      	if(failure)
    		{
	      		try
	      		{
	      			updateMailboxImpl();
            	}
	      		catch (Exception e)
	        	{
	             	return -1;
	            }

	      		session.sendServerLine("NOOP");
	      		line = session.readServerLine();

	      		if (line == null)
	      			return -1;
    		}

    		if(debug)
    			System.out.println("CONNECTION IS OK");

	      	return 1;
     	}
		else
        {
		  	if(debug)
		  		System.out.println("CONNECTION IS OK");

		    return 1;
   	 	}
    }

	/**
	 * Turns polling for new mail on or off.
	 */

	public void setMailPolling(boolean bCond)
	{
			// Some error checking
			if (!polling) {

				try {
					if (!connected)
						throw new JSServerCommandException("Polling not available - no mail server connection");
					else if (!logged) {
						throw new JSServerCommandException("Polling not available - user not logged in");
					}
					else {
						validateState(JSPOP3SessionInterface.TRANSACTION);
					}
				}
				catch (Exception e) {
					System.out.println(e);
					return;
				}
			}

			// Turning polling off stops the thread through pollSuspend(0) and clears it. Turning
			// it on needs logged to be true, and any error in the checks above is only printed.
			if ((! bCond) && polling) {
				if(poll != null) {
					pollSuspend(0);
					poll = null;
			}

				polling = false;
			}

			else if (! polling && logged && bCond) {
				this.start();
				polling = true;
			}
	}


	public boolean getMailPolling()
	{
		return polling;
	}

	/**
	 * Sets the polling interval in milliseconds and restarts polling if active.
	 */

	public void setMailPollingInterval(int interval)
	{
		this.interval = interval;

		// Restarting polling makes the new interval take effect; a running thread would otherwise
		// keep sleeping the old one.
		if (polling) {
			setMailPolling(false);
			setMailPolling(true);
    }
	}

	public int getMailPollingInterval()
	{
		return interval;
	}

	public void start()
  {
    poll = new Thread(this);
    threadContinue = true;
		poll.start();
  }

	public void run()
  {
    try
    {
	   		// Compares against the count cached before the loop. Every pass does a full reconnect
	   		// and STAT, and a mail event is dispatched only when the count has grown.
	   		int old = retrieveNumberOfMessages();
    		int num = 0;
    		while(threadContinue)
            {
    		if (debug)
    			System.out.println("****POP3********THREAD");

    			updateMailboxKeepingMarks();
            	num = retrieveNumberOfMessages();

            	if (num > old) {
               		old = num;
            		if(debug)
            			System.out.println("*!*!*! NEW MESSAGE *!*!*!");
                	// Event id 18050 is sent with null data; listeners see only that new mail
                	// arrived.
                	dispatchEvent(new JSMailEvent(this, 18050, null));
        		}
            	else {
           			old = num;
            	}
            	try {Thread.sleep(interval);}
        		catch(Exception e) {
            			System.out.println(e);
        		}
            }
    }
    catch(Exception e) {
    }
  }

	public void stop()
	{
		if( poll != null )
   		{
			poll.stop();
		}
	}

	/**
	 * Suspends the polling thread around one public operation. codeKey works as a token: only the
	 * first caller with a nonzero key claims it, and nested calls return at once. Only pollResume
	 * with the same key restarts polling. A key of 0 stops the thread but claims nothing, so it
	 * suits logout, disconnect and failed state checks. Each operation resumes in a finally block,
	 * so one that throws does not keep the token.
	 */
	private void pollSuspend(int codeKey)
	{
		if (this.codeKey != 0) {
			return;
		}
		this.codeKey = codeKey;
		if( poll != null )
    	{
			// The thread is stopped and the mailbox is then re-synchronised through
			// updateMailboxKeepingMarks. This means the foreground command always starts on a fresh
			// login, whatever state the polling loop left behind. The thread talks to the server only
			// while it holds this object's lock, so it is stopped only between its exchanges.
			synchronized (this) {
			threadContinue = false;
			stop();
			try
      		{
				this.updateMailboxKeepingMarks();
			}
			catch (Exception e)
        	{
				System.out.println(e);
			}
			}
		}
	}

	/**
	 * Restarts polling only for the caller that claimed the token in pollSuspend. Calls with any
	 * other key, such as nested operations, return without effect. This stops an inner operation
	 * from restarting the thread while an outer one is still talking to the server.
	 */
	private void pollResume(int codeKey)
	{
		if (this.codeKey != codeKey) {
			return;
		}
		this.codeKey = 0;
		if( poll != null )
    	{
			threadContinue = true;
			start();
       }
	}

	public void setDebugMode(boolean debug)
	{

		this.debug = debug;
		if (session != null)
    		session.setDebugMode(debug);
	}

	public boolean getDebugMode()
	{
		return debug;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setConnected(boolean bCond)
	{
		try
    	{
			if (bCond)
      		{
				if(hostName == null || hostName == "")
        			return;
				connect(hostName);

				if(userName == null || userName == "" || password == null || password == "")
        			return;
				login(userName, password);

				connected = bCond;
		    }
      		else
        	{
				if(logged) {
			  		logout();
			  		connected = bCond;
				}
				else if(connected) {
					disconnect();
					connected = bCond;
				}

			}
    	}
		catch(Exception e)
    	{
			System.out.println(e);
	    }
	}

	public boolean getConnected()
	{
		return connected;
	}

	public void dispatchEvent(JSEvent event) {
        if ( event instanceof JSMailEvent ) {
            processJSMailEvent( (JSMailEvent)event );
	    }
    }

	public void processJSMailEvent(JSMailEvent event) {
    	notifyJSMailListeners(event);
    }

    	public void addJSMailListener( JSMailListener listener) {
        if ( dataListeners == null ) {
            dataListeners = new Vector();
       }
        dataListeners.addElement( listener );
    }

    	public void removeJSMailListener( JSMailListener listener) {
        if ( dataListeners == null ) {
            dataListeners = new Vector();
        }
        dataListeners.removeElement( listener );
    }

    	public void notifyJSMailListeners(JSMailEvent event) {
        if ( dataListeners == null ) {
            dataListeners = new Vector();
        }
        // Listeners are notified from a copy, so a listener may add or remove listeners during
        // dispatch without disturbing the loop.
        Vector listeners = (Vector) dataListeners.clone();
        for ( int count = 0; count < listeners.size(); count++ ) {
            JSMailListener listener = ( JSMailListener ) listeners.elementAt( count );
            listener.updateMailReceived( event );
        }
   }

   	/**
   	 * Takes off the '.' that the server puts before a message line that starts with '.', so the
   	 * line cannot be taken for the terminating ".".
   	 */
   	private static String unstuff(String line) {
		return line.startsWith("..") ? line.substring(1) : line;
   	}

   	/**
   	 * Gives the value of the boundary parameter in a Content-Type value: the text between the quotes
   	 * after '=', or an unquoted value up to the next ';' or white space. For example,
   	 * 'multipart/mixed; boundary=MIX; charset=x' gives MIX.
   	 */
   	private static String boundaryValue(String header) {
		String value = header.substring(header.indexOf('=', header.toLowerCase().indexOf("boundary")) + 1).trim();
		if (value.startsWith("\""))
			return value.substring(1, value.indexOf('"', 1));
		return new StringTokenizer(value, "; \t").nextToken();
   	}

   	/**
   	 * Takes the filename from a "begin mode name" first line. For example, "begin 644 file.bin"
   	 * gives file.bin. Any other first line gives null.
   	 */
   	private String getUUfilename(String mimeData) {
		int newlineIndex = mimeData.indexOf('\n');
		String prefix = mimeData.substring(0, newlineIndex);

		StringTokenizer tokenizer = new StringTokenizer(prefix);

	if (prefix.toLowerCase().startsWith("begin") && tokenizer.countTokens() == 3) {
			tokenizer.nextToken();
			tokenizer.nextToken();
			return tokenizer.nextToken();
	}
	else { return null; }
	}

	private boolean isBinhex(String mimeData, boolean binHexFlag)
	{
		int startIndex = 0;
		int newlineIndex = mimeData.indexOf('\n');
		// skip a newline character at the beginning of the encoded block
	if (newlineIndex == 0) {
			newlineIndex = mimeData.indexOf('\n', 1);
			startIndex = 1;
		}

		String prefix = mimeData.substring(startIndex, newlineIndex);

	if( (prefix.toLowerCase().startsWith("(this file must be converted with binhex 4.0)") || binHexFlag) )
	{
			return true;
	}
		else
		{
			return false;
		}
	}

}
