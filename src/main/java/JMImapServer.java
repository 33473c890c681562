/*
 * Runs one user's IMAP session for remote callers over RMI. The constructor opens a mailbox on the
 * chosen IMAP host, makes sure the Sent Mail, Draft and Trash folders exist, and derives a
 * per-user directory under the working directory. Most methods that take a password first compare
 * it with the stored one and return early on a mismatch; server failures are turned into a
 * readable errorStr that getErrorMessage hands back. select must run before the header methods,
 * because it sets currentFolder, the cached list of tab-separated header rows that getHeader,
 * deleteMessage and setMessageStatus update. getMessage, getMessages and writeAttachments split
 * messages into plain and HTML bodies and describe or write attachments under attDirPath, and
 * sendMail checks recipients over SMTP before sending.
 */
import COM.elrorio.mailwidgets.JSConnection;
import COM.elrorio.mailwidgets.JSIMAP4Mailbox;
import COM.elrorio.mailwidgets.JSMessage;
import COM.elrorio.mailwidgets.JSSMTPMailbox;
import COM.elrorio.mailwidgets.JSServerCommandException;
import COM.elrorio.util.encoder.JSBase64Decoder;

import calypso.util.ByteBuf;

import grendel.mime.encoder.MimeQuotedPrintableDecoder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class JMImapServer extends UnicastRemoteObject implements ImapMailServer, Runnable, Unreferenced
{
	/**
	 * Debug switch passed to the main mailbox, to the connection emptyTrash opens and to each SMTP
	 * session; debug() turns it on for the rest of the object's life.
	 */
	boolean DEBUG = false;
	/**
	 * Number of failed connect attempts saveHeaders tolerates before it gives up on deleting
	 * messages on the server.
	 */
	static int STRIKES = 3;
	/**
	 * Column separator of every header row. saveHeaders splits rows with a StringTokenizer on it,
	 * so each column must hold at least one character or later columns shift.
	 */
	static String BOUND = "\t";
	/**
	 * Folder root reported by the server, assigned in the constructor after createFolders has run,
	 * and used as the reference for folder listings.
	 */
	String ROOT = "";
 	/**
 	 * Text of the last failure, overwritten by each failing call and returned by getErrorMessage;
 	 * a later successful call does not clear it.
 	 */
 	String errorStr;
	String status;
	String imapHost;
	String smtpHost;
	String workingDir;
	/**
	 * Base directory under which one subdirectory per message, named "<hash>-<uidl>", holds that
	 * message's attachment files.
	 */
	String attDirPath;
	JSConnection connection;
	JSIMAP4Mailbox mailbox;
	JMBroker broker;
	/**
	 * Compared with the pass argument of most public methods and also hashed into the names of
	 * attachment directories and URLs.
	 */
	private String password;
	private String username;
	char SEP = File.separatorChar;
	File userDirectory;
	/**
	 * Cache of FolderHeaders objects keyed by folder path; select replaces any entry that has the
	 * selected path and moves the selected folder to the end.
	 */
	Vector folders;
	/**
	 * Header cache of the folder chosen by the last select; it stays null until then, and delete
	 * sets it back to null when the selected folder is removed.
	 */
	FolderHeaders currentFolder;
	/**
	 * Directory levels chosen by the first and second letters of the username, so users are spread
	 * over buckets such as users/a/l/alice.
	 */
	String topBucketDirPath;
	String bucketDirPath;
	String userDirPath;
	Properties config;

	//Constructor
	public JMImapServer (JMBroker mailBroker, String user, String pass, String mailhost, Properties cfg, String workingDirectory, String attachmentDirectory) throws RemoteException, IOException
	{
		// The RMI export through UnicastRemoteObject happens here, before any field is set.
		super();
		config = cfg;
		broker = mailBroker;
		username = user;
		password = pass;
		// A null mailhost falls back to the configured IMAP host, which defaults to localhost; the
		// SMTP host always comes from the configuration.
		if (mailhost == null) imapHost = config.getProperty("mocha.server.imaphost", "localhost");
		else imapHost = mailhost;
		smtpHost = config.getProperty("mocha.server.smtphost", "localhost");
		workingDir = workingDirectory;
		attDirPath = attachmentDirectory;
		errorStr = "";
		// Every later IMAP call goes through this mailbox, except those in deleteMessage(int,
		// String) and emptyTrash, which open their own connections.
		connection = new JSConnection(imapHost, user, pass);
		mailbox = new JSIMAP4Mailbox(connection);
		mailbox.setDebugMode(DEBUG);
		// createFolders runs before ROOT is read from the mailbox, so its listing uses the value
		// ROOT holds before that assignment.
		createFolders();
		ROOT = mailbox.getRoot();
		// The username must not be empty, because its first character is read without a check; a
		// one-letter name gets '0' as its second bucket letter.
		char source[] = username.toCharArray();
	 	char firstChar = source[0];
		char secondChar;
		if (source.length>1) secondChar = source[1];
		else secondChar = '0';
	 	// Example: with user "alice" and working directory /srv, the paths become /srv/users/a,
	 	// /srv/users/a/l and /srv/users/a/l/alice; a blank working directory gives the relative
	 	// users/a/l/alice instead.
	 	if (workingDir.trim().equals("")) topBucketDirPath = new StringBuffer("users").append(SEP).append(firstChar).toString();
		else topBucketDirPath = new StringBuffer(workingDir).append(SEP).append("users").append(SEP).append(firstChar).toString();
		bucketDirPath = new StringBuffer(topBucketDirPath).append(SEP).append(secondChar).toString();
		userDirPath = new StringBuffer(bucketDirPath).append(SEP).append(username).toString();	
		userDirectory = new File(userDirPath);
		// Starts empty; select adds the FolderHeaders of each folder the user opens.
		folders = new Vector();
	}

    /****************************************
	*
	*		PUBLIC METHODS
	*
	/*****************************************/


	//ImapMailServer ifc methods
	//Overridden methods:
	public String getErrorMessage()
    {
		return errorStr;
	}

	/**
	 * Gives the message count of the selected folder, or -1 on a password mismatch or a server
	 * error; only the server error also sets errorStr.
	 */
	public int getNumberOfMessages(String pass)
	{
		if (!password.equals(pass)) return -1;
		try
		{
			int numTotal = mailbox.retrieveNumberOfMessages();
			return numTotal;
		}
		catch (Exception e)
		{
			// Drops the exception class name: for "java.io.IOException: Connection reset", colonAt
			// points at the colon and skipping two characters leaves "Connection reset".
			String ex = e.toString();
			int colonAt = ex.indexOf(":");
			String exMsg;
			if (colonAt == -1) exMsg = ex;
			else exMsg = ex.substring(colonAt+2);
			errorStr = new StringBuffer("The mail server reported the following error: ").append(exMsg).toString();
			return -1;
		}
	}

	/**
	 * Same pattern as getNumberOfMessages, but asks the server for the count of new messages.
	 */
	public int getNumberOfNewMessages(String pass)
	{
		if (!password.equals(pass)) return -1;
		try
		{
			int numNew = mailbox.retrieveNumberOfNewMessages();
			return numNew;
		}
		catch (Exception e)
		{
			String ex = e.toString();
			int colonAt = ex.indexOf(":");
			String exMsg;
			if (colonAt == -1) exMsg = ex;
			else exMsg = ex.substring(colonAt+2);
			errorStr = new StringBuffer("The mail server reported the following error: ").append(exMsg).toString();
			return -1;
		}
	}

	/**
	 * Builds one row per message from 1 to the server's count, with the columns number, status,
	 * sender, subject, size, date and UIDL joined by BOUND. getHeader produces the same layout,
	 * and saveHeaders parses it. The loop stops at the first message whose header map is null, and
	 * any server error throws away all rows and returns null.
	 */
	private String[] getHeaderList(String pass)
	{
		if (!password.equals(pass)) return null;
		Vector headerVec = new Vector();
		try
		{
			int numMessages = mailbox.retrieveNumberOfMessages();
			for (int i=1; i<=numMessages; i++)
			{
				String[] flag = null;
				Hashtable headers = mailbox.retrieveHeader(i);

				try
				{
					// A failed flag lookup leaves flag null, and getStatus then reports the row as
					// Unread instead of failing the whole list.
					flag = mailbox.retrieveFlags(i);
				}
				catch (Exception e)
				{}

				if (headers==null)
				{
					break;
				}
				String from = (String) headers.get("from");
				// An empty sender or subject is replaced by a single space, because
				// StringTokenizer merges adjacent tabs and an empty column would shift the date
				// and UIDL into the wrong places in saveHeaders.
				if ((from == null) || (from.equals(""))) from = " ";
				JMailAddress address = new JMailAddress(from);
				String subject = (String) headers.get("subject");
				if ((subject == null) || (subject.equals(""))) subject = " ";
				String dateSource = (String) headers.get("date");
				String date;
				if ((dateSource != null)&&(!dateSource.equals("")))
				{
					date = parseDate(dateSource);
				}
				else
				{
					// Without a Date header the row shows the current time, formatted by the same
					// parseDate path.
					String rfcDate = new RFC822Date().toString();
					date = parseDate(rfcDate);
				}
				String status = getStatus(flag);
				String iStr = new Integer(i).toString();
				String mnum;
				// Left-pads the number to three characters: 7 becomes "  7", 42 becomes " 42", and
				// 123 or more stays as is; saveHeaders strips this padding again.
				if (i < 10) mnum = new StringBuffer("  ").append(iStr).toString();
				else if (i < 100) mnum = new StringBuffer(" ").append(iStr).toString();
				else mnum = iStr;

				// Size in thousands of bytes, rounded down but never below 1, and right-aligned in
				// six characters plus "k": 2500 bytes gives "     2k" and 500 bytes gives "
				// 1k".
				int byteSize = mailbox.retrieveMessageSize(i);
				int kByteSize = byteSize/1000;
				if (kByteSize == 0) kByteSize++;
				String temp = String.valueOf(kByteSize);
				int digits = temp.length();
				int spacesToAdd = 6 - digits;
				String size = "";
				for (int xz=0; xz<spacesToAdd; xz++)
				{
					size = size.concat(" ");
				}
				size = size.concat(new StringBuffer(temp).append("k").toString());

				// The UIDL is the last column; select compares the last cached one with the server
				// to decide whether the cache is still valid.
				String uidl = mailbox.retrieveMessageID(i);
				String headerLine = new StringBuffer(mnum).append(BOUND).append(status).append(BOUND).append(address.getShort()).append(BOUND).append(subject).append(BOUND).append(size).append(BOUND).append(date).append(BOUND).append(uidl).toString();
				headerVec.addElement(headerLine);
			}
			int num = headerVec.size();
			String [] headerArray = new String[num];
			for (int s=0; s<num; s++)
			{
				headerArray[s] = (String) headerVec.elementAt(s);
			}
			return headerArray;
		}
		catch (Exception e)
		{
			String ex = e.toString();
			int colonAt = ex.indexOf(":");
			String exMsg;
			if (colonAt == -1) exMsg = ex;
			else exMsg = ex.substring(colonAt+2);
			errorStr = new StringBuffer("The mail server reported the following error: ").append(exMsg).toString();
			return null;
		}
	}

	/**
	 * Returns the parsed message only if verifyMessage confirms that mailNum still has
	 * expectedUidl; otherwise errorStr asks for a rebuild and null is returned. att only controls
	 * whether attachment files are written to disk; names, sizes and URLs are filled in either
	 * way.
	 */
	public JMessage getMessage(String pass, int mailNum, String expectedUidl, boolean att)
	{
		if (!password.equals(pass)) return null;
		int messageNumber = mailNum;
		boolean writeAttachments = att;
		JMessage message = new JMessage();
		try
		{
			//verify message number
			boolean verified = verifyMessage(pass, mailNum, expectedUidl);
			if (verified)
			{
				//get message
				JSMessage msg = null;
				try
				{
					msg = mailbox.retrieveMessage(messageNumber);
					if (msg == null)
					{
						throw new Exception("Server received a null message.");
					}
				}
				catch (Exception e)
				{
					// A failed or null retrieval returns null without touching errorStr.
					return null;
				}

				String uidl = mailbox.retrieveMessageID(messageNumber);
				String altBoundary = msg.getAltMIMEBoundary();
				String sourceBody = msg.getMessageText();

				if (altBoundary == null)
				{
					//not HTML
					message.setBody(sourceBody);
				}
				else
				{
					//HTML
					int boundIndex1 = sourceBody.indexOf(altBoundary);
					// Each part starts one character after its boundary, the newline that ends the
					// boundary line. The text between the first and second boundary is taken as
					// the plain part, and the text between the second and third as the HTML part.
					int afterBoundIndex1 = boundIndex1 + altBoundary.length() + 1;	//there must be a \n
					int boundIndex2 = sourceBody.indexOf(altBoundary, afterBoundIndex1);
					int afterBoundIndex2 = boundIndex2 + altBoundary.length() + 1;
					int boundIndex3 = sourceBody.indexOf(altBoundary, afterBoundIndex2);


					//ASCII version
					String sourceAscii = sourceBody.substring(afterBoundIndex1, boundIndex2);

					String sourceHtml = sourceBody.substring(afterBoundIndex2, boundIndex3);

					// A part's headers and body are split at its first blank line; the header
					// block keeps its final newline (divIndex+1), and the body starts after both
					// newlines (divIndex+2).
					int divIndex = sourceAscii.indexOf("\n\n");
					if (divIndex == -1)
					{
						message.setBody(sourceAscii);
					}
					else
					{
						String sourceAsciiTop = sourceAscii.substring(0, (divIndex+1));
						
						String sourceAsciiBody = sourceAscii.substring((divIndex+2));

						// The search runs on a lowercased copy so any capitalisation matches, and
						// the index found is used on the original text.
						int encodeIndex = sourceAsciiTop.toLowerCase().indexOf("content-transfer-encoding");
						if (encodeIndex == -1)
						{
							message.setBody(sourceAsciiBody);
						}
						else
						{
							// Because the header block ends with the newline kept above, a newline
							// is always found after the encoding header.
							int lineIndex = sourceAsciiTop.indexOf("\n", encodeIndex);
							String encodeLine = sourceAsciiTop.substring(encodeIndex, lineIndex);
							// For "Content-Transfer-Encoding: base64", splitting on ':' and ';'
							// gives " base64" as the second token; decodeString trims it before
							// comparing.
							String bodyEncoding = retrieveToken(encodeLine, ":;", 2);

							//decode
							String decodedBody = decodeString(sourceAsciiBody, bodyEncoding);

							// decodeString returns null for encodings it does not handle, such as
							// 7bit, and then the undecoded body is kept.
							if (decodedBody != null) message.setBody(decodedBody);
							else
							{
								message.setBody(sourceAsciiBody);
							}
						}

					}

					//HTML version
					divIndex = sourceHtml.indexOf("\n\n");
					if (divIndex == -1)
					{
						message.setHtmlBody(sourceHtml);
					}
					else
					{
						String sourceHtmlTop = sourceHtml.substring(0, (divIndex+1));
						String sourceHtmlBody = sourceHtml.substring((divIndex+2));

						int encodeIndex = sourceHtmlTop.toLowerCase().indexOf("content-transfer-encoding");
						if (encodeIndex == -1)
						{
							message.setHtmlBody(sourceHtmlBody);
						}
						else
						{

							int lineIndex = sourceHtmlTop.indexOf("\n", encodeIndex);
							String encodeLine = sourceHtmlTop.substring(encodeIndex, lineIndex);
							String bodyEncoding = retrieveToken(encodeLine, ":;", 2);

							//decode
							String decodedBody = decodeString(sourceHtmlBody, bodyEncoding);
							if (decodedBody != null) message.setHtmlBody(decodedBody);
							else 
							{
								message.setHtmlBody(sourceHtmlBody);
							}

						}
					}
				}

				message.setRawHeaders(msg.getRawHeaders());
				message.setHeaders(msg.getHeader());
				message.setUidl(uidl);
				// Attachment indexes on msg start at 1, while the arrays built below start at 0.
				int num = msg.getNumberOfAttachments();
				if (num == 0)
				{
					message.setNumAtts(0);
				}
				else
				{
					//check first att for HTML
					int attStartIndex = 1;
					boolean firstIsHtml = false;
					String firstAttName = msg.getAttachmentFilename(1);
					// When the first attachment is named "HTML attachment", it becomes the HTML
					// body and is no longer counted; the remaining ones are read from index 2.
					// Example: 3 attachments with an HTML first give num 2, read from msg indexes
					// 2 and 3.
					if (firstAttName.equals("HTML attachment"))
					{
						firstIsHtml = true;
						attStartIndex = 2;
						num--;
						message.setHtmlBody(msg.getAttachmentFileData(1));
					}
					message.setNumAtts(num);
					// Only the HTML part was attached, so there is nothing to describe or write.
					if ((firstIsHtml == true) && (num==0)) {}		//just skip the attachments
					else
					{
						//write attachments
						File attDir = new File(attDirPath);
						// The result of mkdir is not checked, because the base directory normally
						// exists already after the first call.
						boolean made = attDir.mkdir();

						// The int sum wraps on overflow and can be negative, which gives directory
						// names such as "-12345-<uidl>"; the same sum is used by getMessages,
						// writeAttachments and deleteAttachments, so all of them reach the same
						// directory.
						int hashcode = username.hashCode() + password.hashCode();
						String thisAttDirPath = new StringBuffer(attDirPath).append(SEP).append(hashcode).append("-").append(uidl).toString();
						File thisAttDir = new File(thisAttDirPath);
						if (!thisAttDir.exists())
						{
							made = thisAttDir.mkdir();
						}

						String[] names = new String[num];
						String[] urls = new String[num];
						int[] sizes = new int[num];
						boolean[] isMessage = new boolean[num];
						for (int x=0; x<num; x++)
						{
							names[x] = msg.getAttachmentFilename(x+attStartIndex);
							sizes[x] = msg.getAttachmentFileSize(x+attStartIndex);
							String filename;
							// An enclosed message, possibly numbered as in "Message
							// attachment(2)", is listed under its own subject, taken from the
							// header block that ends at its first blank line.
							if ((names[x].equals("Message attachment")) || (names[x].startsWith("Message attachment(")))
							{
								isMessage[x] = true;
								String enclosedMessage = msg.getAttachmentFileData(x+attStartIndex);
								int endHeaders = enclosedMessage.indexOf("\n\n");
								String headers = null;
								String body = null;
								if (endHeaders == -1) headers = enclosedMessage;
								else {
									headers = enclosedMessage.substring(0, endHeaders);
								}
								String headersConvert = headers.toLowerCase();
								int subjectStart = headersConvert.indexOf("subject:");
								String sub = null;
								if (subjectStart == -1) sub = "(No subject)";
								else
								{
									int subjectEnd = headersConvert.indexOf("\n", subjectStart);
									if (subjectEnd == -1) subjectEnd = headers.length();
									 // The +8 skips "subject:"; the value runs to the end of that
									 // line, or to the end of the headers if it is the last line.
									 sub = headers.substring((subjectStart+8), subjectEnd);
									if (sub.trim().equals("")) sub = "(No subject)";
								}
								names[x] = sub;
								
								// Characters that are not allowed in file names, or that have a
								// meaning in URLs, become underscores: the subject " Re: a.b"
								// becomes "Re_ a_b" after trimming.
								char subjectChars[] = sub.toCharArray();
								int numChars = subjectChars.length;
								for (int z=0; z<numChars; z++)
								{
									if ((subjectChars[z] == '\\') || (subjectChars[z] == '/') || (subjectChars[z] == ':') || (subjectChars[z] == '*') || (subjectChars[z] == '?') || (subjectChars[z] == '#') || (subjectChars[z] == '"') || (subjectChars[z] == '<') || (subjectChars[z] == '>') || (subjectChars[z] == '|') || (subjectChars[z] == (char) 9) || (subjectChars[z] == '.'))
									{
										subjectChars[z] = '_';
									}
								}
								if (body == null) filename = new StringBuffer(new String(subjectChars).trim()).append(".txt").toString();
								else
								{
									int uindex = body.indexOf("<HTML>");
									int lindex = body.indexOf("<html>");
									if ((uindex == -1) && (lindex == -1))
									{
										filename = new StringBuffer(new String(subjectChars).trim()).append(".txt").toString();
									}
									else filename = new StringBuffer(new String(subjectChars).trim()).append(".html").toString();
								}
							}
							else if (names[x].equals("HTML attachment"))
							{
								isMessage[x] = false;
								// The number in generated names is the 0-based array slot, so the
								// first entry of this kind becomes "HTML-attachment0.html".
								filename = new StringBuffer("HTML-attachment").append(x).append(".html").toString();
							}
							else if (names[x].equals("Untitled attachment"))
							{
								isMessage[x] = false;
								filename = new StringBuffer("Untitled-attachment").append(x).toString();
							}
							else
							{
								// Ordinary files keep their own name without any directory, cut at
								// the platform separator: "dir/report.pdf" is stored as
								// "report.pdf".
								isMessage[x] = false;
								//keep only the last path element so the file stays in the attachment directory
								filename = new File(names[x]).getName();
							}
							
							String fullpath = new StringBuffer(thisAttDirPath).append(SEP).append(filename).toString();
							File attFile = new File(fullpath);
							// An existing file is reused, so repeated calls do not download it
							// again; writeBytes keeps only the low eight bits of each char, giving
							// one byte per character.
							if ((attFile.exists() == false) && (writeAttachments == true))
							{
								String filedata = msg.getAttachmentFileData(x+attStartIndex);
								DataOutputStream out = new DataOutputStream(new FileOutputStream(attFile));
								out.writeBytes(filedata);
								out.close();
							}

							//convert filename to url
							char space = ' ';
							char exclaim = '!';
							String attUrl = filename;
							for (int spaceIndex = attUrl.indexOf(space); spaceIndex != -1; spaceIndex = attUrl.indexOf(space))
							{
								String start = attUrl.substring(0, spaceIndex);
								String newUrl = new StringBuffer(start).append("%20").append(attUrl.substring((spaceIndex+1))).toString();
								attUrl = newUrl;
							}
							for (int exclaimIndex = attUrl.indexOf(exclaim); exclaimIndex != -1; exclaimIndex = attUrl.indexOf(exclaim))
							{
								String start = attUrl.substring(0, exclaimIndex);
								String newUrl;
								int endIndex = exclaimIndex + 1;
								// When '!' is the last character there is nothing after it to
								// append.
								if (endIndex >= attUrl.length())
								{
									newUrl = new StringBuffer(start).append("%21").toString();
								}
								else newUrl = new StringBuffer(start).append("%21").append(attUrl.substring(endIndex)).toString();
								attUrl = newUrl;
							}
							urls[x] = new StringBuffer("attachments/").append(hashcode).append("-").append(uidl).append("/").append(attUrl).toString();
						}
						message.setAttNames(names);
						message.setAttUrls(urls);
						message.setAttSizes(sizes);						
						message.setAttIsMessage(isMessage);
					}
				}

				//check length
				boolean tooLarge = false;
				// The message counts as too large when the plain body plus the To and Cc values
				// exceed 32700 characters, or when the HTML body alone exceeds 50000. Example: a
				// 32000-character body with a 900-character To header exceeds the first limit.
				String body1 = message.getBody();
				String body2 = message.getHtmlBody();
				boolean hasHtml = false;
				if (body2 != null) hasHtml = true;
				String to = message.getHeaderValue("to");
				String cc = message.getHeaderValue("cc");
				int totSize = body1.length();
				if (to != null) totSize += to.length();
				if (cc != null) totSize += cc.length();
				if (totSize > 32700) tooLarge = true;
				if ((tooLarge == false) && (hasHtml == true))
				{
					int htmlSize = body2.length();
					if (htmlSize > 50000) tooLarge = true;
				}
				if (tooLarge == true)
				{
					// The bodies become the first attachment entries, and the real attachments
					// move back by one or two places. Example: 3 attachments with HTML give 5
					// entries, and old entries 0 to 2 land in slots 2 to 4.
					int numAtts = message.getNumAtts();
					int newNumAtts;
					int startIndex;
					if (hasHtml)
					{
						newNumAtts = numAtts + 2;
						startIndex = 2;
					}
					else
					{
						newNumAtts = numAtts + 1;
						startIndex = 1;
					}
					message.setNumAtts(newNumAtts);
					String oldNames[] = message.getAttNames();
					String oldUrls[] = message.getAttUrls();
					int[] oldSizes = message.getAttSizes();
					boolean[] oldIsMessage = message.getAttIsMessage();
					String[] newNames = new String [newNumAtts];
					String[] newUrls = new String [newNumAtts];
					int[] newSizes = new int [newNumAtts];
					boolean[] newIsMessage = new boolean [newNumAtts];
					
					//write attachments
					File attDir = new File(attDirPath);
					if (!attDir.exists())
					{
						boolean made = attDir.mkdir();
					}
					// The same "<hash>-<uidl>" directory as the attachments, so deleteAttachments
					// removes the body files too.
					int hashcode = username.hashCode() + password.hashCode();
					String thisAttDirPath = new StringBuffer(attDirPath).append(SEP).append(hashcode).append("-").append(uidl).toString();
					File thisAttDir = new File(thisAttDirPath);
					if (!thisAttDir.exists())
					{
						boolean made = thisAttDir.mkdir();
					}
					String fullpath = new StringBuffer(thisAttDirPath).append(SEP).append("Message_text.txt").toString();
					File attFile = new File(fullpath);
					if ((attFile.exists() == false) && (writeAttachments == true))
					{
						String filedata = body1;
						DataOutputStream out = new DataOutputStream(new FileOutputStream(attFile));
						out.writeBytes(filedata);
						out.close();
					}
					newUrls[0] = new String(new StringBuffer("attachments/").append(hashcode).append("-").append(uidl).append("/Message_text.txt").toString());
					newNames[0] = new String ("Message text");
					newIsMessage[0] = true;
					newSizes[0] = body1.length();
					// An empty body is listed as size 1, as with the kilobyte rounding of header
					// rows.
					if (newSizes[0] == 0) newSizes[0] = 1;
					if (hasHtml)
					{
						fullpath = new StringBuffer(thisAttDirPath).append(SEP).append("Message_html.html").toString();
						attFile = new File(fullpath);
						if ((attFile.exists() == false) && (writeAttachments == true))
						{
							String filedata = body2;
							DataOutputStream out = new DataOutputStream(new FileOutputStream(attFile));
							out.writeBytes(filedata);
							out.close();
						}
						newUrls[1] = new StringBuffer("attachments/").append(hashcode).append("-").append(uidl).append("/Message_html.html").toString();
						newNames[1] = "Message text (HTML)";
						newIsMessage[1] = true;
						newSizes[1] = body2.length();
					}
					// With no real attachments, startIndex equals newNumAtts, so the old arrays,
					// which were never set, are not read.
					int oldIndex = 0;
					for (int x=startIndex; x<newNumAtts; x++)
					{
						newNames[x] = oldNames[oldIndex];
						newUrls[x] = oldUrls[oldIndex];
						newIsMessage[x] = oldIsMessage[oldIndex];
						newSizes[x] = oldSizes[oldIndex];
						oldIndex++;
					}
					message.setAttNames(newNames);
					message.setAttUrls(newUrls);
					message.setAttSizes(newSizes);
					message.setAttIsMessage(newIsMessage);
					// Callers detect the marker "TOO_LARGE" in the body and get the text through
					// the first attachment URL instead.
					message.setHtmlBody(null);
					message.setBody("TOO_LARGE");
				}
				return message;
			}
			else
			{
				errorStr = "Could not synchronize the message list. Select 'Rebuild mailbox' under the File menu to re-synchronize before continuing.";
				return null;
			}
		}
		catch (Exception e)
		{
			String ex = e.toString();
			int colonAt = ex.indexOf(":");
			String exMsg;
			if (colonAt == -1) exMsg = ex;
			else exMsg = ex.substring(colonAt+2);
			errorStr = new StringBuffer("The mail server reported the following error: ").append(exMsg).toString();
			return null;
		}
	}

	/**
	 * Fetches several messages for caching without UIDL checks and never writes files; att is not
	 * used. The result has one slot per requested number. Any server error fails the whole batch,
	 * logs it through the broker and returns null.
	 */
	public JMessage[] getMessages(String pass, int[] msgs, boolean att)
	{
		if (!password.equals(pass)) return null;
		int[] messageNums = msgs;
		int numToGet = messageNums.length;
		boolean writeAttachments = att;
		JMessage[] messageList = new JMessage[numToGet];
		try
		{
			for (int n=0; n<numToGet; n++)
			{
				//get message
				int messageNumber = messageNums[n];
				JMessage message = new JMessage();
				// Numbers below 1 leave a null slot, so the positions still match the request.
				if (messageNumber < 1)
				{
					message = null;
				}
				else
				{
					JSMessage msg = mailbox.retrieveMessage(messageNumber);
					if (msg != null)
					{
						String uidl = mailbox.retrieveMessageID(messageNumber);
						String altBoundary = msg.getAltMIMEBoundary();
						String sourceBody = msg.getMessageText();

						if (altBoundary == null)
						{
							//not HTML
							message.setBody(sourceBody);
						}
						else
						{
							//HTML
							int boundIndex1 = sourceBody.indexOf(altBoundary);
							int afterBoundIndex1 = boundIndex1 + altBoundary.length() + 1;	//there must be a \n
							int boundIndex2 = sourceBody.indexOf(altBoundary, afterBoundIndex1);
							int afterBoundIndex2 = boundIndex2 + altBoundary.length() + 1;
							int boundIndex3 = sourceBody.indexOf(altBoundary, afterBoundIndex2);

							//ASCII version
							String sourceAscii = sourceBody.substring(afterBoundIndex1, boundIndex2);
							String sourceHtml = sourceBody.substring(afterBoundIndex2, boundIndex3);


							int divIndex = sourceAscii.indexOf("\n\n");
							if (divIndex == -1)
							{
								message.setBody(sourceAscii);
							}
							else
							{
								String sourceAsciiTop = sourceAscii.substring(0, (divIndex+1));
								String sourceAsciiBody = sourceAscii.substring((divIndex+2));

								int encodeIndex = sourceAsciiTop.toLowerCase().indexOf("content-transfer-encoding");
								if (encodeIndex == -1)
								{
									message.setBody(sourceAsciiBody);
								}
								else
								{
									int lineIndex = sourceAsciiTop.indexOf("\n", encodeIndex);
									String encodeLine = sourceAsciiTop.substring(encodeIndex, lineIndex);
									String bodyEncoding = retrieveToken(encodeLine, ":;", 2);

									//decode
									String decodedBody = decodeString(sourceAsciiBody, bodyEncoding);

									if (decodedBody != null) message.setBody(decodedBody);
									else
									{
										message.setBody(sourceAsciiBody);
									}
								}
							}

							//HTML version
							divIndex = sourceHtml.indexOf("\n\n");
							if (divIndex == -1)
							{
								message.setHtmlBody(sourceHtml);
							}
							else
							{
								String sourceHtmlTop = sourceHtml.substring(0, (divIndex+1));
								String sourceHtmlBody = sourceHtml.substring((divIndex+2));
								int encodeIndex = sourceHtmlTop.toLowerCase().indexOf("content-transfer-encoding");
								if (encodeIndex == -1)
								{
									message.setHtmlBody(sourceHtmlBody);
								}
								else
								{
									int lineIndex = sourceHtmlTop.indexOf("\n", encodeIndex);
									String encodeLine = sourceHtmlTop.substring(encodeIndex, lineIndex);
									String bodyEncoding = retrieveToken(encodeLine, ":;", 2);

									//decode
									String decodedBody = decodeString(sourceHtmlBody, bodyEncoding);

									if (decodedBody != null) message.setHtmlBody(decodedBody);
									else 
									{
										message.setHtmlBody(sourceHtmlBody);
									}
								}
							}
						}

						message.setRawHeaders(msg.getRawHeaders());
						message.setHeaders(msg.getHeader());
						message.setUidl(uidl);
						int num = msg.getNumberOfAttachments();
						if (num == 0)
						{
							message.setNumAtts(0);
						}
						else
						{
							//check first att for HTML
							int attStartIndex = 1;
							boolean firstIsHtml = false;
							String firstAttName = msg.getAttachmentFilename(1);
							if (firstAttName.equals("HTML attachment"))
							{
								firstIsHtml = true;
								attStartIndex = 2;
								num--;
								message.setHtmlBody(msg.getAttachmentFileData(1));
							}
							message.setNumAtts(num);
							if ((firstIsHtml == true) && (num==0)) {}		//just skip the attachments
							else
							{
								String thisAttDirPath = new StringBuffer(attDirPath).append(SEP).append(uidl).toString();							

								String[] names = new String[num];
								String[] urls = new String[num];
								int[] sizes = new int[num];
								boolean[] isMessage = new boolean[num];
								// Same naming rules as getMessage, except that an enclosed
								// message's file name gets no extension, as in writeAttachments;
								// the URLs follow the "<hash>-<uidl>/<name>" layout that
								// writeAttachments writes to.
								for (int x=0; x<num; x++)
								{
									names[x] = msg.getAttachmentFilename(x+attStartIndex);
									sizes[x] = msg.getAttachmentFileSize(x+attStartIndex);
									String filename;
									if ((names[x].equals("Message attachment")) || (names[x].startsWith("Message attachment(")))
									{
										isMessage[x] = true;
										String enclosedMessage = msg.getAttachmentFileData(x+attStartIndex);
										int endHeaders = enclosedMessage.indexOf("\n\n");
										String headers;
										if (endHeaders == -1) headers = enclosedMessage;
										else headers = enclosedMessage.substring(0, endHeaders);
										String headersConvert = headers.toLowerCase();
										int subjectStart = headersConvert.indexOf("subject:");
										// When no subject is found, indexOf with -1 searches from
										// the start, and the ternary below yields "(No subject)"
										// anyway.
										int subjectEnd = headersConvert.indexOf("\n", subjectStart);
										if (subjectEnd == -1) subjectEnd = headers.length();
										String sub = (subjectStart == -1) ? "" : headers.substring((subjectStart+8), subjectEnd);
										if (sub.trim().equals("")) sub = "(No subject)";
										names[x] = sub;
										char subjectChars[] = sub.toCharArray();
										int numChars = subjectChars.length;
										for (int z=0; z<numChars; z++)
										{
											if ((subjectChars[z] == '\\') || (subjectChars[z] == '/') || (subjectChars[z] == ':') || (subjectChars[z] == '*') || (subjectChars[z] == '?') || (subjectChars[z] == '"') || (subjectChars[z] == '<') || (subjectChars[z] == '>') || (subjectChars[z] == '|') || (subjectChars[z] == (char) 9) || (subjectChars[z] == '#') || (subjectChars[z] == '.'))
											{
												subjectChars[z] = '_';
											}
										}
										filename = new String(subjectChars).trim();
									}
									else if (names[x].equals("HTML attachment"))
									{
										isMessage[x] = false;
										filename = new StringBuffer("HTML-attachment").append(x).append(".html").toString();
									}
									else if (names[x].equals("Untitled attachment"))
									{
										isMessage[x] = false;
										filename = new StringBuffer("Untitled-attachment").append(x).toString();
									}
									else
									{
										isMessage[x] = false;
										//keep only the last path element, as written by writeAttachments()
										filename = new File(names[x]).getName();
									}
									String fullpath = new StringBuffer(thisAttDirPath).append(SEP).append(filename).toString();

									//convert filename to url
									char space = ' ';
									char exclaim = '!';
									String attUrl = filename;
									for (int spaceIndex = attUrl.indexOf(space); spaceIndex != -1; spaceIndex = attUrl.indexOf(space))
									{
										String start = attUrl.substring(0, spaceIndex);
										String newUrl = new StringBuffer(start).append("%20").append(attUrl.substring((spaceIndex+1))).toString();
										attUrl = newUrl;
									}
									for (int exclaimIndex = attUrl.indexOf(exclaim); exclaimIndex != -1; exclaimIndex = attUrl.indexOf(exclaim))
									{
										String start = attUrl.substring(0, exclaimIndex);
										String newUrl;
										int endIndex = exclaimIndex + 1;
										if (endIndex >= attUrl.length())
										{
											newUrl = new StringBuffer(start).append("%21").toString();
										}
										else newUrl = new StringBuffer(start).append("%21").append(attUrl.substring(endIndex)).toString();
										attUrl = newUrl;
									}
									urls[x] = new StringBuffer("attachments/").append(username.hashCode() + password.hashCode()).append("-").append(uidl).append("/").append(attUrl).toString();
								}
								message.setAttNames(names);
								message.setAttUrls(urls);
								message.setAttSizes(sizes);
								message.setAttIsMessage(isMessage);
							}
						}

						//check length
						boolean tooLarge = false;
						String body1 = message.getBody();
						String body2 = message.getHtmlBody();
						boolean hasHtml = false;
						if (body2 != null) hasHtml = true;
						String to = message.getHeaderValue("to");
						String cc = message.getHeaderValue("cc");
						int totSize = body1.length();
						if (to != null) totSize += to.length();
						if (cc != null) totSize += cc.length();
						if (totSize > 32700) tooLarge = true;
						if ((tooLarge == false) && (hasHtml == true))
						{
							int htmlSize = body2.length();
							if (htmlSize > 50000) tooLarge = true;
						}
						// Only the entries are rearranged here; Message_text.txt and
						// Message_html.html exist on disk only if writeAttachments or getMessage
						// wrote them.
						if (tooLarge == true)
						{
							int numAtts = message.getNumAtts();
							int newNumAtts;
							int startIndex;
							if (hasHtml)
							{
								newNumAtts = numAtts + 2;
								startIndex = 2;
							}
							else
							{
								newNumAtts = numAtts + 1;
								startIndex = 1;
							}
							message.setNumAtts(newNumAtts);
							String oldNames[] = message.getAttNames();
							String oldUrls[] = message.getAttUrls();
							int[] oldSizes = message.getAttSizes();
							boolean[] oldIsMessage = message.getAttIsMessage();
							String[] newNames = new String [newNumAtts];
							String[] newUrls = new String [newNumAtts];
							int[] newSizes = new int [newNumAtts];
							boolean[] newIsMessage = new boolean [newNumAtts];
							newUrls[0] = new String(new StringBuffer("attachments/").append(username.hashCode() + password.hashCode()).append("-").append(uidl).append("/Message_text.txt").toString());
							newNames[0] = new String ("Message text");
							newIsMessage[0] = true;
							newSizes[0] = body1.length();
							if (newSizes[0] == 0) newSizes[0] = 1;
							if (hasHtml)
							{
								newUrls[1] = new StringBuffer("attachments/").append(username.hashCode() + password.hashCode()).append("-").append(uidl).append("/Message_html.html").toString();
								newNames[1] = "Message text (HTML)";
								newIsMessage[1] = true;
								newSizes[1] = body2.length();
							}
							int oldIndex = 0;
							for (int x=startIndex; x<newNumAtts; x++)
							{
								newNames[x] = oldNames[oldIndex];
								newUrls[x] = oldUrls[oldIndex];
								newIsMessage[x] = oldIsMessage[oldIndex];
								newSizes[x] = oldSizes[oldIndex];
								oldIndex++;
							}
							message.setAttNames(newNames);
							message.setAttUrls(newUrls);
							message.setAttSizes(newSizes);
							message.setAttIsMessage(newIsMessage);
							message.setHtmlBody(null);
							message.setBody("TOO_LARGE");
						}
					}
				}
				messageList[n] = message;
			}
			return messageList;
		}
		catch (Exception e)
		{
			// The whole batch is discarded on the first failure, so one bad message returns null
			// for all of them.
			broker.log(new StringBuffer("->IMAP4:").append(username).append(":Error caching messages:").append(e.toString()).toString());
			String ex = e.toString();
			int colonAt = ex.indexOf(":");
			String exMsg;
			if (colonAt == -1) exMsg = ex;
			else exMsg = ex.substring(colonAt+2);
			errorStr = new StringBuffer("The mail server reported the following error: ").append(exMsg).toString();
			return null;
		}
	}

	/**
	 * Writes a verified message's attachments, and for long messages its body files, into the
	 * "<hash>-<uidl>" directory, reconnecting first if the session dropped. Returns false on a
	 * password mismatch, a UIDL mismatch, a failed retrieval or a server error.
	 */
	public boolean writeAttachments(String pass, int mailNum, String expectedUidl)
	{
		if (!password.equals(pass)) return false;
		int messageNumber = mailNum;
		JMessage message = new JMessage();
		try
		{
			if (!mailbox.getConnected()) mailbox.connect(connection);

			//verify message number
			boolean verified = verifyMessage(pass, mailNum, expectedUidl);
			if (verified)
			{
				//get message
				JSMessage msg = null;
				try
				{
					msg = mailbox.retrieveMessage(messageNumber);
					if (msg == null)
					{
						throw new Exception("Server received a null message.");
					}
				}
				catch (Exception e)
				{
					return false;
				}

				String uidl = mailbox.retrieveMessageID(messageNumber);
				String altBoundary = msg.getAltMIMEBoundary();
				String sourceBody = msg.getMessageText();

				if (altBoundary == null)
				{
					//not HTML
					message.setBody(sourceBody);
				}
				else
				{
					//HTML
					int boundIndex1 = sourceBody.indexOf(altBoundary);
					int afterBoundIndex1 = boundIndex1 + altBoundary.length() + 1;	//there must be a \n
					int boundIndex2 = sourceBody.indexOf(altBoundary, afterBoundIndex1);
					int afterBoundIndex2 = boundIndex2 + altBoundary.length() + 1;
					int boundIndex3 = sourceBody.indexOf(altBoundary, afterBoundIndex2);

					//ASCII version
					String sourceAscii = sourceBody.substring(afterBoundIndex1, boundIndex2);
					String sourceHtml = sourceBody.substring(afterBoundIndex2, boundIndex3);

					int divIndex = sourceAscii.indexOf("\n\n");
					if (divIndex == -1)
					{
						message.setBody(sourceAscii);
					}
					else
					{
						String sourceAsciiTop = sourceAscii.substring(0, (divIndex+1));
						String sourceAsciiBody = sourceAscii.substring((divIndex+2));
						int encodeIndex = sourceAsciiTop.toLowerCase().indexOf("content-transfer-encoding");
						if (encodeIndex == -1)
						{
							message.setBody(sourceAsciiBody);
						}
						else
						{
							int lineIndex = sourceAsciiTop.indexOf("\n", encodeIndex);
							String encodeLine = sourceAsciiTop.substring(encodeIndex, lineIndex);
							String bodyEncoding = retrieveToken(encodeLine, ":;", 2);

							//decode
							String decodedBody = decodeString(sourceAsciiBody, bodyEncoding);
							if (decodedBody != null) message.setBody(decodedBody);
							else
							{
								message.setBody(sourceAsciiBody);
							}
						}
					}

					//HTML version
					divIndex = sourceHtml.indexOf("\n\n");
					if (divIndex == -1)
					{
						message.setHtmlBody(sourceHtml);
					}
					else
					{
						String sourceHtmlTop = sourceHtml.substring(0, (divIndex+1));
						String sourceHtmlBody = sourceHtml.substring((divIndex+2));
						int encodeIndex = sourceHtmlTop.toLowerCase().indexOf("content-transfer-encoding");
						if (encodeIndex == -1)
						{
							message.setHtmlBody(sourceHtmlBody);
						}
						else
						{
							int lineIndex = sourceHtmlTop.indexOf("\n", encodeIndex);
							String encodeLine = sourceHtmlTop.substring(encodeIndex, lineIndex);
							String bodyEncoding = retrieveToken(encodeLine, ":;", 2);

							//decode
							String decodedBody = decodeString(sourceHtmlBody, bodyEncoding);
							if (decodedBody != null) message.setHtmlBody(decodedBody);
							else 
							{
								message.setHtmlBody(sourceHtmlBody);
							}
						}
					}
				}
				message.setRawHeaders(msg.getRawHeaders());
				message.setHeaders(msg.getHeader());
				message.setUidl(uidl);
				int num = msg.getNumberOfAttachments();
				if (num == 0)
				{
					message.setNumAtts(0);
				}
				else
				{
					//check first att for HTML
					int attStartIndex = 1;
					boolean firstIsHtml = false;
					String firstAttName = msg.getAttachmentFilename(1);
					if (firstAttName.equals("HTML attachment"))
					{
						firstIsHtml = true;
						attStartIndex = 2;
						num--;
						message.setHtmlBody(msg.getAttachmentFileData(1));
					}
					message.setNumAtts(num);
					if ((firstIsHtml == true) && (num==0)) {}		//just skip the attachments
					else
					{
						// The body is parsed first only to get the HTML body and the size check
						// below; attachment names follow the same rules as getMessages, so the
						// written files match its URLs.
						File attDir = new File(attDirPath);
						boolean made = attDir.mkdir();
						int hashcode = username.hashCode() + password.hashCode();
						String thisAttDirPath = new StringBuffer(attDirPath).append(SEP).append(hashcode).append("-").append(uidl).toString();
						File thisAttDir = new File(thisAttDirPath);
						if (!thisAttDir.exists())
						{
							made = thisAttDir.mkdir();
						}
						String[] names = new String[num];
						for (int x=0; x<num; x++)
						{
							names[x] = msg.getAttachmentFilename(x+attStartIndex);
							String filename;
							if ((names[x].equals("Message attachment")) || (names[x].startsWith("Message attachment(")))
							{
								String enclosedMessage = msg.getAttachmentFileData(x+attStartIndex);
								int endHeaders = enclosedMessage.indexOf("\n\n");
								String headers;
								if (endHeaders == -1) headers = enclosedMessage;
								else headers = enclosedMessage.substring(0, endHeaders);
								String headersConvert = headers.toLowerCase();
								int subjectStart = headersConvert.indexOf("subject:");
								int subjectEnd = headersConvert.indexOf("\n", subjectStart);
								if (subjectEnd == -1) subjectEnd = headers.length();
								String sub = (subjectStart == -1) ? "" : headers.substring((subjectStart+8), subjectEnd);
								if (sub.trim().equals("")) sub = "(No subject)";
								names[x] = sub;
								char subjectChars[] = sub.toCharArray();
								int numChars = subjectChars.length;
								for (int z=0; z<numChars; z++)
								{
									if ((subjectChars[z] == '\\') || (subjectChars[z] == '/') || (subjectChars[z] == ':') || (subjectChars[z] == '*') || (subjectChars[z] == '?') || (subjectChars[z] == '#') || (subjectChars[z] == '"') || (subjectChars[z] == '<') || (subjectChars[z] == '>') || (subjectChars[z] == '|') || (subjectChars[z] == (char) 9) || (subjectChars[z] == '.'))
									{
										subjectChars[z] = '_';
									}
								}
								filename = new String(subjectChars).trim();
							}
							else if (names[x].equals("HTML attachment"))
							{
								filename = new StringBuffer("HTML-attachment").append(x).append(".html").toString();
							}
							else if (names[x].equals("Untitled attachment"))
							{
								filename = new StringBuffer("Untitled-attachment").append(x).toString();
							}
							//keep only the last path element so the file stays in the attachment directory
							else filename = new File(names[x]).getName();
							String fullpath = new StringBuffer(thisAttDirPath).append(SEP).append(filename).toString();
							File attFile = new File(fullpath);
							// Existing files are kept, so a second call for the same message
							// writes nothing.
							if (attFile.exists() == false)
							{
								String filedata = msg.getAttachmentFileData(x+attStartIndex);
								DataOutputStream out = new DataOutputStream(new FileOutputStream(attFile));
								out.writeBytes(filedata);
								out.close();
							}
						}
					}
				}

				//check length
				String body1 = message.getBody();
				String body2 = message.getHtmlBody();
				boolean hasHtml = false;
				if (body2 != null) hasHtml = true;
				int totSize = body1.length();
				if (hasHtml == true) totSize += body2.length();
				if (totSize > 30000)
				{
					//write attachments
					File attDir = new File(attDirPath);
					if (!attDir.exists())
					{
						boolean made = attDir.mkdir();
					}
					int hashcode = username.hashCode() + password.hashCode();
					String thisAttDirPath = new StringBuffer(attDirPath).append(SEP).append(hashcode).append("-").append(uidl).toString();
					File thisAttDir = new File(thisAttDirPath);
					if (!thisAttDir.exists())
					{
						boolean made = thisAttDir.mkdir();
					}
					String fullpath = new StringBuffer(thisAttDirPath).append(SEP).append("Message_text.txt").toString();

					File attFile = new File(fullpath);
					if (attFile.exists() == false)
					{
						String filedata = body1;
						DataOutputStream out = new DataOutputStream(new FileOutputStream(attFile));
						out.writeBytes(filedata);
						out.close();
					}
					if (hasHtml)
					{
						fullpath = new StringBuffer(thisAttDirPath).append(SEP).append("Message_html.html").toString();
						attFile = new File(fullpath);
						if (attFile.exists() == false)
						{
							String filedata = body2;
							DataOutputStream out = new DataOutputStream(new FileOutputStream(attFile));
							out.writeBytes(filedata);
							out.close();
						}
					}
				}
				return true;
			}
			else
			{
				errorStr = "Could not synchronize the message list. Select 'Rebuild mailbox' under the File menu to re-synchronize before continuing.";
				return false;
			}
		}
		catch (Exception e)
		{
			String ex = e.toString();
			int colonAt = ex.indexOf(":");
			String exMsg;
			if (colonAt == -1) exMsg = ex;
			else exMsg = ex.substring(colonAt+2);
			errorStr = new StringBuffer("The mail server reported the following error: ").append(exMsg).toString();
			return false;
		}
	}

	/**
	 * Removes the "<hash>-<uidl>" directory of one message and the files inside it.
	 */
	public void deleteAttachments(String pass, String uidl)
	{
		if (!password.equals(pass)) return;
		try
		{
			int hashcode = username.hashCode() + password.hashCode();
			String thisAttDirPath = new StringBuffer(attDirPath).append(SEP).append(hashcode).append("-").append(uidl).toString();
			File thisAttDir = new File(thisAttDirPath);
			// The resolved directory must stay inside attDirPath and begin with this user's
			// "<hash>-" prefix; a uidl such as "../x" resolves elsewhere, throws, and only sets
			// errorStr. A missing directory makes list return null, which also ends here.
			if (!thisAttDir.getCanonicalPath().startsWith(new File(attDirPath).getCanonicalPath() + SEP + hashcode + "-")) throw new IOException("Invalid attachment id.");
			String[] fileNames = thisAttDir.list();
			int numFiles = fileNames.length;
			for (int x=0; x<numFiles; x++)
			{
				// Files go first because File.delete removes only empty directories.
				File tempFile = new File(thisAttDir, fileNames[x]);
				tempFile.delete();
			}
			thisAttDir.delete();
			return;
		}
		catch (Exception e)
		{
			String ex = e.toString();
			int colonAt = ex.indexOf(":");
			String exMsg;
			if (colonAt == -1) exMsg = ex;
			else exMsg = ex.substring(colonAt+2);
			errorStr = new StringBuffer("The mail server reported the following error: ").append(exMsg).toString();
		}
	}

	/**
	 * Builds one header row in the getHeaderList layout and appends it to currentFolder, so select
	 * must have set currentFolder; a missing Date header gives a one-space date column here.
	 */
	public String getHeader(String pass, int mailNum)
	{
		if (!password.equals(pass)) return null;
		String header = null;
		try
		{
			int i = mailNum;
			String[] flag = null;
			Hashtable headers = mailbox.retrieveHeader(i);

			try
			{
				flag = mailbox.retrieveFlags(i);
			}
			catch (Exception e)
			{}

			String from = (String) headers.get("from");
			if ((from == null) || (from.equals(""))) from = " ";
			JMailAddress address = new JMailAddress(from);
			String subject = (String) headers.get("subject");
			if ((subject == null) || (subject.equals(""))) subject = " ";
			String dateSource = (String) headers.get("date");
			String date;
			if ((dateSource != null)&&(!dateSource.equals("")))
			{
				date = parseDate(dateSource);
			}
			else date = " ";
			String status = getStatus(flag);
			String iStr = new Integer(i).toString();
			String mnum;
			if (i < 10) mnum = new StringBuffer("  ").append(iStr).toString();
			else if (i < 100) mnum = new StringBuffer(" ").append(iStr).toString();
			else mnum = iStr;
			int byteSize = mailbox.retrieveMessageSize(i);
			int kByteSize = byteSize/1000;
			if (kByteSize == 0) kByteSize++;
			String temp = String.valueOf(kByteSize);
			int digits = temp.length();
			int spacesToAdd = 6 - digits;
			String size = "";
			for (int xz=0; xz<spacesToAdd; xz++)
			{
				size = size.concat(" ");
			}
			size = size.concat(new StringBuffer(temp).append("k").toString());
			String uidl = mailbox.retrieveMessageID(i);
			String headerLine = new StringBuffer(mnum).append(BOUND).append(status).append(BOUND).append(address.getShort()).append(BOUND).append(subject).append(BOUND).append(size).append(BOUND).append(date).append(BOUND).append(uidl).toString();
			// Adding to the cache here lets select fill in messages that arrived since the cache
			// was saved.
			currentFolder.appendHeader(headerLine);
			return headerLine;
		}
		catch (Exception e)
		{
			String ex = e.toString();
			int colonAt = ex.indexOf(":");
			String exMsg;
			if (colonAt == -1) exMsg = ex;
			else exMsg = ex.substring(colonAt+2);
			errorStr = new StringBuffer("The mail server reported the following error: ").append(exMsg).toString();
			return null;
		}
	}

	public String getAttachmentData(String pass, int mailNum, int attIndex)
	{
		return null;
	}

	/**
	 * Deletes each message number in the array on the server, but only if mnum still carries uidl;
	 * otherwise nothing is deleted and errorStr is set.
	 */
	public void cleanup(String pass, int[] m, int mnum, String uidl)
	{
		if (!password.equals(pass)) return;
		try
		{
			//verify message number
			boolean verified = verifyMessage(pass, mnum, uidl);
			if (verified)
			{
				int num = m.length;
				for (int x=0; x<num; x++)
				{
					mailbox.deleteMessage(m[x]);
				}
				return;
			}
			else
			{
				errorStr = "Could not delete mesages from the server.";
				return;
			}
		}
		catch (Exception e)
		{
			String ex = e.toString();
			int colonAt = ex.indexOf(":");
			String exMsg;
			if (colonAt == -1) exMsg = ex;
			else exMsg = ex.substring(colonAt+2);
			errorStr = new StringBuffer("The mail server reported the following error: ").append(exMsg).toString();
		}
	}

	/**
	 * UIDLs of all messages as the server lists them, or null with errorStr set.
	 */
	public String[] retrieveMessageIDs(String pass)
	{
		if (!password.equals(pass)) return null;
		String[] returnVals;
		try
		{
			returnVals = mailbox.retrieveMessageIDs();
		}
		catch (Exception e)
		{
			String ex = e.toString();
			int colonAt = ex.indexOf(":");
			String exMsg;
			if (colonAt == -1) exMsg = ex;
			else exMsg = ex.substring(colonAt+2);
			errorStr = new StringBuffer("The mail server reported the following error: ").append(exMsg).toString();
			returnVals = null;
		}
		return returnVals;
	}

	/**
	 * Drops rows marked Deleted and Read rows older than daysOld, deletes those messages on the
	 * server, and writes the remaining rows to <mailboxName>.mbx in the user directory. Rows must
	 * follow the getHeaderList layout. Server failures are ignored; the file is still rewritten.
	 */
	public void saveHeaders(String pass, String[] headers, String mailboxName, int daysOld)
	{
		if (!password.equals(pass)) return;
		int numRows = headers.length;
		int[] toDelete = new int[numRows];
		int numToDelete = 0;
		for (int z=0; z<numRows; z++)
		{
			// Only the number (1st), status (2nd) and date (6th) columns are used; the rest are
			// skipped, but they must be present.
			StringTokenizer parser = new StringTokenizer(headers[z], BOUND);
			String mnum = parser.nextToken();
			String status = parser.nextToken();
			parser.nextToken();
			parser.nextToken();
			parser.nextToken();
			String date = parser.nextToken();
			parser.nextToken();
			if (status.equals("Deleted"))
			{
				headers[z] = null;
				String msgNum;
				// Strips the padding from getHeaderList: "  7" becomes "7" and " 42" becomes "42".
				if (mnum.startsWith("  ")) msgNum = mnum.substring(2);
				else if (mnum.startsWith(" ")) msgNum = mnum.substring(1);
				else msgNum = mnum;
				Integer temp = new Integer(msgNum);
				int messageNumber = temp;
				toDelete[numToDelete] = messageNumber;
				numToDelete++;
			}
			else if (status.equals("Read"))
			{
				// A negative daysOld turns age-based removal off; 0 removes every Read message
				// dated before the current moment.
				if (daysOld < 0) {}
				else
				{

					Date msgDate = new Date();
					Date today = new Date();
					// Moves the cutoff back one day of milliseconds per day: daysOld 7 puts it
					// 604800000 ms before now.
					long ageLong = today.getTime();
					for (int t=0; t<daysOld; t++)
					{
						ageLong -= 86400000;
					}
					Date ageDate = new Date(ageLong);
					// Expects the date column as month/day/year, with two digits at the start of
					// the third part and the time after them; msgDate keeps the current time of
					// day.
					StringTokenizer dateParser = new StringTokenizer(date, "/");
					String msgMonth = dateParser.nextToken();
					String msgDay = dateParser.nextToken();
					String tempYear = dateParser.nextToken();
					String msgYear = tempYear.substring(0, 2);
					if (msgMonth.startsWith(" ")) msgMonth = msgMonth.substring(1);
					if (msgDay.startsWith(" ")) msgDay = msgDay.substring(1);
					int msgMonthInt = new Integer(msgMonth).intValue() -1;
					int msgDayInt = new Integer(msgDay);
					int msgYearInt = new Integer(msgYear);
					msgDate.setMonth(msgMonthInt);
					msgDate.setDate(msgDayInt);
					// Date.setYear counts from 1900, so two-digit years below 50 get 100 added and
					// mean 20yy, while the others mean 19yy.
					msgDate.setYear(msgYearInt < 50 ? msgYearInt + 100 : msgYearInt);
					if (msgDate.before(ageDate))	//delete the message
					{
						headers[z] = null;
						String msgNum;
						if (mnum.startsWith("  ")) msgNum = mnum.substring(2);
						else if (mnum.startsWith(" ")) msgNum = mnum.substring(1);
						else msgNum = mnum;
						Integer temp = new Integer(msgNum);
						int messageNumber = temp;
						toDelete[numToDelete] = messageNumber;
						numToDelete++;
					}
				}
			}
		}
		// toDelete was sized for the worst case of every row; only the filled part is copied.
		int[] toCommit = new int[numToDelete];
		for (int i=0; i<numToDelete; i++)
		{
			toCommit[i] = toDelete[i];
		}
		if (numToDelete > 0)
		{
			try
			{
				int s=0;
				// Keeps trying to connect until it succeeds or STRIKES attempts have failed; each
				// failed attempt counts as one strike.
				while (!mailbox.getConnected() && s<STRIKES)
				{
					try
					{
						mailbox.connect(connection);
					}
					catch (Exception e)
					{
						s++;
					}
				}
				if (mailbox.getConnected())
				{
					for (int x=0; x<numToDelete; x++)
					{
						mailbox.deleteMessage(toCommit[x]);
					}
				}
			}
			catch (Exception e)
			{}
		}
		try
		{
			// The name comes from the caller, so the resolved file must lie inside the user
			// directory; otherwise the write is refused and the error ignored.
			String filePath = new StringBuffer(userDirPath).append(SEP).append(mailboxName).append(".mbx").toString();
			File mboxFile = new File(filePath);
			if (!isInsideUserDirectory(mboxFile)) throw new IOException("Invalid mailbox name.");
			// The old file is removed and then rewritten from scratch with only the rows that are
			// still non-null.
			mboxFile.delete();
			PrintStream out = new PrintStream(new FileOutputStream(mboxFile));
			int numHeaders = headers.length;
			for (int x=0; x<numHeaders; x++)
			{
				if (headers[x] != null)
				{
					out.println(headers[x]);
				}
			}
			out.close();
			return;
		}
		catch (Exception e)
		{}
	}

	//Unique methods:
	public boolean verifyMessage(String pass, int mnum, String uidl)
	{
		// True only if mnum is within the server's count and its UIDL equals uidl. A null uidl or
		// any server error counts as false, because the exception is caught.
		if (!password.equals(pass)) return false;
		boolean verified;
		try
		{
			int numTotal = mailbox.retrieveNumberOfMessages();
			if (numTotal < mnum) return false;
			String testUidl = mailbox.retrieveMessageID(mnum);
			if (uidl.equals(testUidl)) verified = true;
			else verified = false;
		}
		catch (Exception e)
		{
			verified = false;
		}
		return verified;
	}

	public void run()
	{



	}


	/****************************************
	*
	*		PROTECTED METHODS
	*
	/*****************************************/


	protected String parseDate(String source)
	//falls back to parsing "Day, DD Mon YY HH:MM:SS zone" into "MM/DD/YY time AM|PM"
	{
		// RFC822Date is tried first; the tokenizer below runs only if parsing or toShort throws.
		try
		{
			RFC822Date rfc = new RFC822Date(source);
			String wholeDate = rfc.toShort();
			return wholeDate;
		}
		catch (Exception e)
		{
			try
			{
				StringTokenizer parser = new StringTokenizer (source, " ");
				String monthStr = "";
				String dayStr = "";
				String yearStr = "";
				String timeOrigStr = "";
				String hourStr = "";
				String minStr = "";
				String secondsStr = "";
				String timeStr = "";
				String wholeDate = "";

				// Expects "Weekday, day month year time zone": the weekday and zone tokens are
				// skipped but must be present, and a four-digit year keeps its last two digits.
				parser.nextToken();
				dayStr = parser.nextToken();
				monthStr = parser.nextToken();
				yearStr = parser.nextToken();
				if (yearStr.length() == 4) yearStr = yearStr.substring(2);
				timeOrigStr = parser.nextToken();
				parser.nextToken();
				StringTokenizer timeParser = new StringTokenizer (timeOrigStr, ":");
				hourStr = timeParser.nextToken();
				minStr = timeParser.nextToken();
				secondsStr = timeParser.nextToken();

				// Converts to 12-hour time: hour 0 gives "12:..:.. AM", 12 gives "12:..:.. PM",
				// and 14:05:09 gives "2:05:09 PM".
				int hour = new Integer(hourStr);
				if (hour == 0) timeStr = new StringBuffer("12").append(":").append(minStr).append(":").append(secondsStr).append(" AM").toString();
				else if (hour == 12) timeStr = new StringBuffer("12").append(":").append(minStr).append(":").append(secondsStr).append(" PM").toString();
				else if (hour > 12)
				{
					int pmInt = hour -12;
					timeStr = new StringBuffer(String.valueOf(pmInt)).append(":").append(minStr).append(":").append(secondsStr).append(" PM").toString();
				}
				else timeStr = new StringBuffer(String.valueOf(hour)).append(":").append(minStr).append(":").append(secondsStr).append(" AM").toString();
				if (monthStr.equalsIgnoreCase("Jan"))			monthStr = " 1";
				else if (monthStr.equalsIgnoreCase("Feb"))      monthStr = " 2";
				else if (monthStr.equalsIgnoreCase("Mar"))      monthStr = " 3";
				else if (monthStr.equalsIgnoreCase("Apr"))      monthStr = " 4";
				else if (monthStr.equalsIgnoreCase("May"))      monthStr = " 5";
				else if (monthStr.equalsIgnoreCase("Jun"))      monthStr = " 6";
				else if (monthStr.equalsIgnoreCase("Jul"))      monthStr = " 7";
				else if (monthStr.equalsIgnoreCase("Aug"))      monthStr = " 8";
				else if (monthStr.equalsIgnoreCase("Sep"))      monthStr = " 9";
				else if (monthStr.equalsIgnoreCase("Oct"))      monthStr = "10";
				else if (monthStr.equalsIgnoreCase("Nov"))      monthStr = "11";
				else if (monthStr.equalsIgnoreCase("Dec"))      monthStr = "12";
				else throw new Exception();
				// Month and day are padded to two characters with a space, so "Jun" and day 3 give
				// " 6/ 3/yy" followed by the time.
				int dayInt = new Integer(dayStr);
				if (dayInt < 10) wholeDate = new StringBuffer(monthStr).append("/").append(" ").append(dayInt).append("/").append(yearStr).append(" ").append(timeStr).toString();
				else wholeDate = new StringBuffer(monthStr).append("/").append(dayInt).append("/").append(yearStr).append(" ").append(timeStr).toString();
				return wholeDate;
			}
			catch (Exception e1)
			{
				// Any missing token, unknown month or non-numeric field returns the source text
				// unchanged.
				return source;
			}
		}
	}

	/**
	 * Lists every folder under ROOT; listings that contain "OK NOOP" in any case stay null in the
	 * array, so it keeps one slot per server line.
	 */
	public String[] getMailboxes()
	{
		Vector mboxes = null;
		try
		{
			mboxes = mailbox.list(ROOT, "*");
		}
		catch (Exception e) {}

		//skip listings that contain an "OK NOOP" response
		int numBoxes = mboxes.size();
		String[] returnVal = new String[numBoxes];
		for (int x=0; x<numBoxes; x++)
		{
			String listing = (String) mboxes.elementAt(x);
			int noop = listing.toUpperCase().indexOf("OK NOOP");
			if (noop == -1)
			{
				returnVal[x] = listing;
			}
		}
		return returnVal;
	}

	/**
	 * Rows of the selected folder's cache; select must have run first.
	 */
	public String[] getCurrentHeaders(String pass)
	{
		if (!password.equals(pass)) return null;
		return currentFolder.getHeaders();
	}

	//deletes a message from the given mailbox through a separate connection
	public int deleteMessage(int mailNum, String mbox)
	{
		// Deletes in a named folder through its own connection, so the selected folder of the main
		// session does not change; the cached FolderHeaders of that path, if any, drops the row.
		// Returns the server's result, or -1 on failure.
		int ret = -1;
		try
		{
			JSConnection tempConnection = new JSConnection(imapHost, username, password);
			JSIMAP4Mailbox tempMailbox = new JSIMAP4Mailbox(tempConnection);		
			tempMailbox.select(mbox, false);
			ret = tempMailbox.deleteMessage(mailNum);

			//get appropriate FolderHeaders object from Vector (if it exists)
			FolderHeaders tempFolder = null;
			int numFolders = folders.size();
			boolean found = false;
			FolderHeaders next = null;
			for (int x=0; ((x<numFolders) && (!found)); x++)
			{ 
				next = (FolderHeaders) folders.elementAt(x);
				if (next.getPath().equals(mbox))
				{
					found = true;
					tempFolder = next;
				}
			}

			//update FolderHeaders list
			if (tempFolder != null)
			{
				tempFolder.removeHeader(mailNum);
			}
		}
		catch (Exception e) {}
		return ret;
	}

	public int deleteMessage(int mailNum)
	{
		// Deletes in the selected folder and removes the row from currentFolder; failures leave
		// -1.
		int ret = -1;
		try
		{
			ret = mailbox.deleteMessage(mailNum);

			//update FolderHeaders list
			currentFolder.removeHeader(mailNum);
		}
		catch (Exception e) {}
		return ret;
	}

	public String undeleteMessage(int mailNum)
	{
		String[] flag = new String[6];
		try
		{
			// Clears the deletion on the server and reads the flags again, so the status returned
			// reflects the server's current state.
			mailbox.undeleteMessage(mailNum);
			mailbox.retrieveHeader(mailNum);
			flag = mailbox.retrieveFlags(mailNum);	
		}
		catch (Exception e) {}
		String status = getStatus(flag);
		if (status == null) status = "Recovered";
		return status;
	}

	public boolean confirm()
	{
		return true;
	}

	public void unbind() {}

	//Unreferenced ifc methods
	public void unreferenced() {}

	public int select(String folderPath)
	//returns: 0 = success; -1 = error
	{
        // Before switching, the previous folder is updated on the server and its cache is saved
        // without rows marked deleted; IOExceptions while saving are ignored.
        if (currentFolder != null)
        {
        	try
        	{
        		mailbox.updateMailbox();

        		//save changes
        		currentFolder.removeDeleted();
        		currentFolder.saveHeaders();
        	}
        	catch (IOException e) {}
        }

		try
		{
			// A failed server select returns -1 with currentFolder still pointing at the previous
			// folder.
			mailbox.select(folderPath, false);
		}
		catch (Exception e)
		{
			return -1;
		}

		//get appropriate FolderHeaders object from Vector (if it exists)
		int numFolders = folders.size();
		boolean found = false;
		FolderHeaders next = null;
		int folderIndex = -1;
		for (int x=0; ((x<numFolders) && (!found)); x++)
		{ 
			next = (FolderHeaders) folders.elementAt(x);
			if (next.getPath().equals(folderPath))
			{
				found = true;
				folderIndex = x;
			}
		}
		
		if (found) currentFolder = next;
		else
		{
			// A folder not cached yet is loaded from the file that saveHeaders or close wrote
			// earlier.
			currentFolder = new FolderHeaders(folderPath, userDirectory);
			currentFolder.loadHeaders();
		}
		

		//verify last message, rebuild if necessary
		if (currentFolder.getNumber() > 0)
		{
			// If the last cached row's number no longer carries its UIDL on the server, for
			// example after messages were removed elsewhere, the cache is rebuilt from
			// getHeaderList.
			int lastNum = currentFolder.getLastNumber();
			String lastUidl = currentFolder.getLastUidl();
			boolean verified = verifyMessage(password, lastNum, lastUidl);
			if (!verified)
			{
				currentFolder = new FolderHeaders(folderPath, userDirectory);
				currentFolder.setHeaders(getHeaderList(password));
			}
		}

		//add new messages
		int numInFolder = currentFolder.getNumber();
		// Messages beyond the cached count are new: a cache of 40 rows against 43 on the server
		// fetches rows 41 to 43 through getHeader, which appends them.
		int numInMailbox = getNumberOfMessages(password);
		if (numInMailbox != -1)
		{
			int diff = numInMailbox - numInFolder;
			if (diff > 0)
			{
				for (int newNum=(numInFolder+1); newNum<=numInMailbox; newNum++)
				{
					getHeader(password, newNum);
				}
			}
		}

		//remove old FolderHeaders object from Vector, add current one
		if (found) folders.removeElementAt(folderIndex);
		// The selected folder ends up last in folders, whether it was found or newly created.
		folders.addElement(currentFolder);

		return 0;
	}

	/**
	 * Returns the server's result, or -1 if create throws.
	 */
	public int create(String newPath)
	{
		int retVal = -1;
		try
		{
			retVal = mailbox.create(newPath, false);
		}
		catch (Exception e) {}
		return retVal;
	}

	public int delete(String path)
	{
	    int retVal = -1;
	    try
	    {
		    // CLOSE, with its reply read, deselects the folder and clears the stored mailbox name
		    // before the folder is deleted; the cache file and every cached entry of that path go
		    // with it.
		    mailbox.sendServerLine("CLOSE");
		    mailbox.readServerLine();
		    mailbox.setMailboxName(null);
		    mailbox.delete(path);
		    new FolderHeaders(path, userDirectory).deleteFile();
		    // Walks backwards so that removing an element does not skip the one after it.
		    for (int x=folders.size()-1; x>=0; x--)
		    {
		    	if (((FolderHeaders) folders.elementAt(x)).getPath().equals(path)) folders.removeElementAt(x);
		    }
		    // Reselects the previously selected folder, because CLOSE left the session without
		    // one; if it was the deleted folder, currentFolder becomes null and select must run
		    // again.
		    if ((currentFolder == null) || currentFolder.getPath().equals(path)) currentFolder = null;
		    else mailbox.select(currentFolder.getPath(), false);
        	retVal = 0;
        }	    		
	    catch (Exception e) {}
	    return retVal;
	}

	public int rename(String path, String newPath)
	{
	    int retVal = -1;
	    try
	    {
		    mailbox.sendServerLine("CLOSE");
		    mailbox.readServerLine();
		    mailbox.rename(path, newPath);

			//rename the folder and its subfolders; select keeps the selected folder in folders too
	    	int numFolders = folders.size();
			// Moves the folder and everything below it: renaming "Work" to "Jobs" turns "Work/Old"
			// into "Jobs/Old", while "Workshop" is not touched because a '/' must follow the old
			// path.
			int startIndex = path.length();
			for (int x=0; x<numFolders; x++)
			{
				FolderHeaders next = (FolderHeaders) folders.elementAt(x);
				String nextPath = next.getPath();
				if ((nextPath.equals(path)) || (nextPath.startsWith(path + "/")))
				{					
					String nextPartPath = nextPath.substring(startIndex);
					String nextFullPath = new StringBuffer(newPath).append(nextPartPath).toString();		
					next.rename(nextFullPath);
				}
			}
			//select the selected folder again, under its new path if it moved
			if (currentFolder != null) mailbox.select(currentFolder.getPath(), false);
			retVal = 0;
	    }	    		
	    catch (Exception e) {}
	    return retVal;
	}

	/**
	 * Copies the single message mnum, as a range from mnum to mnum, into destMbox; failures are
	 * ignored.
	 */
	public void copy(int mnum, String destMbox)
	{
		try
		{
			mailbox.copy(mnum, mnum, destMbox);
		}
	    catch (Exception e) {}
	}

	protected void finalize() throws IOException {}

	public void setMessageStatus(int mnum, String newStatus)
	//possible statuses: "Read", "Unread", "Draft", "Answered"
	{
		//set server flags
		try
		{
			// Read sets seen and clears answered, Unread clears both, Draft and Answered only set
			// their own flag, and other values leave the server unchanged. The cached status is
			// updated either way, even if the server call failed.
			if (newStatus.equalsIgnoreCase("Read"))
			{
				mailbox.specifyFlags(mnum, "seen", true);
				mailbox.specifyFlags(mnum, "answered", false);
			}
			else if (newStatus.equalsIgnoreCase("Unread"))
			{
				mailbox.specifyFlags(mnum, "seen", false);
				mailbox.specifyFlags(mnum, "answered", false);
			}
			else if (newStatus.equalsIgnoreCase("Draft")) mailbox.specifyFlags(mnum, "draft", true);
			else if(newStatus.equalsIgnoreCase("Answered")) mailbox.specifyFlags(mnum, "answered", true);
		}
		catch (Exception e) {}

		//set status in headers list
		currentFolder.setStatus(mnum, newStatus);
	}

	/**
	 * Turns flags into one status in priority order: Deleted, Draft, Answered, then Recent (NEW!
	 * if unseen, otherwise Read), then Unread or Read. Flagged does not affect the result.
	 * Example: {Seen, Recent} gives Read, and a null array gives Unread.
	 */
	protected String getStatus(String[] flag)
	{
		boolean seen = false;
		boolean answered = false;
		boolean flagged = false;
		boolean deleted = false;
		boolean recent = false;
		boolean draft = false;

		String status;

		if (flag != null)
		{
			for (int y=0; y<flag.length; y++)
			{
				if (flag[y].equalsIgnoreCase("Seen")) seen = true;
				else if (flag[y].equalsIgnoreCase("Answered")) answered = true;
				else if (flag[y].equalsIgnoreCase("Flagged")) flagged = true;
				else if (flag[y].equalsIgnoreCase("Deleted")) deleted = true;
				else if (flag[y].equalsIgnoreCase("Draft")) draft = true;
				else if (flag[y].equalsIgnoreCase("Recent")) recent = true;
			}

			//set status
			if (deleted == true) status = "Deleted";
			else if (draft == true) status = "Draft";
			else if (answered == true) status = "Answered";
			else if (recent == true)
			{
				if (seen == false) status = "NEW!";
				else status = "Read";
			}
			else if (seen == false) status = "Unread";
			else if (seen == true) status = "Read";
			else status = "";
		}
		else 
		{
			status = "Unread";
		}
		return status;
	}

	/**
	 * Appends a message built from the given headers and body to destBox, as a draft if requested;
	 * returns 0 on success and -1 on any failure.
	 */
	public int saveMessage(String destBox, Hashtable headers, String body, boolean draft)
	{
		int retVal = -1;
		JSMessage message = new JSMessage();
		message.setHeader(headers);
		message.setMessageText(body);
		try
		{
			mailbox.addMessage(destBox, message, draft);
			retVal = 0;
		}
		catch (Exception e) {}
		return retVal;
	}

	/**
	 * Debug mode stays on for the rest of this object's life; nothing here turns it off.
	 */
	public void debug()
	{
		DEBUG = true;
		mailbox.setDebugMode(DEBUG);
	}

	/**
	 * Empties Trash by deleting and recreating the folder over a separate connection; failures are
	 * ignored.
	 */
	public void emptyTrash()
	{
		try
		{
			//close the selected Trash folder before it is deleted
			boolean trashIsCurrent = mailbox.getMailboxName().equalsIgnoreCase("Trash");
			if (trashIsCurrent)
			{
		    	mailbox.sendServerLine("CLOSE");
		    	mailbox.readServerLine();
			}

			JSConnection tempConnection = new JSConnection(imapHost, username, password);
			JSIMAP4Mailbox tempMailbox = new JSIMAP4Mailbox(tempConnection);	
			tempMailbox.setDebugMode(DEBUG);
			tempMailbox.sendServerLine("DELETE Trash");
			tempMailbox.readServerLine();

			//get appropriate FolderHeaders object from Vector (if it exists)
			int numFolders = folders.size();
			boolean found = false;
			FolderHeaders next = null;
			FolderHeaders trashFolder = null;
			int trashIndex = -1;
			for (int x=0; ((x<numFolders) && (!found)); x++)
			{ 
				next = (FolderHeaders) folders.elementAt(x);
				if (next.getPath().equalsIgnoreCase("Trash"))
				{
					found = true;
					trashFolder = next;
					trashIndex = x;
				}
			}
			// The cached Trash entry loses its file and its rows and is moved to the end of
			// folders, so a later select does not show old rows.
			if (found)
			{
				folders.removeElementAt(trashIndex);
				trashFolder.deleteFile();
				trashFolder.setHeaders(new String[0]);
				folders.addElement(trashFolder);
			}

			// Recreates the folder at once, so Trash exists again before the main session selects
			// it.
			tempMailbox.sendServerLine("CREATE Trash");
			tempMailbox.readServerLine();
			tempMailbox.logout();

			if (trashIsCurrent)
			{
				mailbox.select("Trash", false);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Checks the server listing for Sent Mail, Draft and Trash and creates each one that is
	 * missing. Each create that fails is ignored on its own, so one failure does not stop the
	 * others.
	 */
	void createFolders()
	{
		boolean hasTrash = false;
		boolean hasSent = false;
		boolean hasDraft = false;
		try
		{
			Vector folderVec = mailbox.list(ROOT, "*");
			int num = folderVec.size();
			for (int x=0; x<num; x++)
			{
				String nextFolder = (String) folderVec.elementAt(x);
				// A listing line ends with the folder name, with or without quotes, after a
				// closing quote; the lowercase compare accepts any capitalisation.
				if (nextFolder.toLowerCase().endsWith("\" trash")) hasTrash = true;
				else if (nextFolder.toLowerCase().endsWith("\" \"trash\"")) hasTrash = true;
				else if (nextFolder.toLowerCase().endsWith("\" sent mail")) hasSent = true;			
				else if (nextFolder.toLowerCase().endsWith("\" \"sent mail\"")) hasSent = true;			
				else if (nextFolder.toLowerCase().endsWith("\" draft")) hasDraft = true;
				else if (nextFolder.toLowerCase().endsWith("\" \"draft\"")) hasDraft = true;
			}
		}
		catch (Exception e) {}

		//create?
		if (!hasSent)
		{
			try
			{
				// The name is quoted because it contains a space.
				mailbox.create("\"Sent Mail\"", false);
			}
			catch (Exception e) {}					
		}
		if (!hasDraft)
		{
			try
			{
				mailbox.create("Draft", false);
			}
			catch (Exception e) {}
		}
		if (!hasTrash)
		{
			try
			{
				mailbox.create("Trash", false);
			}
			catch (Exception e) {}	
		}
	}

	/*****************************************/
	/*     PUBLIC METHODS (cont.)            */
	/*****************************************/


	public void close()
	{
		// Logs out, saves the selected folder's cache and reports the closed session to the
		// broker; broker is null afterwards, so this must be the last call on the object.
		try
		{
			mailbox.logout();
		}
		catch (Exception e) {}
		if (currentFolder != null) currentFolder.saveHeaders();
		broker.subtractOne();
		broker.output(new StringBuffer("Expired client for '").append(username).append("'.").toString());
		broker = null;
	}

	public String getStatus()
	{
		return status;
	}

	public String getRoot()
   	{
   		return ROOT;
   	}

	/**
	 * True if the file resolves to a location inside the user directory, after the canonical paths
	 * have followed any "..".
	 */
	private boolean isInsideUserDirectory(File file) throws IOException
	{
		String base = userDirectory.getCanonicalPath();
		// The separator is appended so that a sibling directory such as ".../aliceX" does not pass
		// as a path inside ".../alice".
		if (!base.endsWith(File.separator)) base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

   	/**
   	 * Returns the tokenNumber-th token, counting from 1, or the last one if there are fewer; an
   	 * empty or separator-only string gives "". Example: "a:b;c" with tokenNumber 2 gives "b", and
   	 * with 5 gives "c".
   	 */
   	private String retrieveToken (final String string, final String token, final int tokenNumber) {
		String tempToken = "";
		final StringTokenizer tokenString = new StringTokenizer (string.trim(), token);

		//stop when the requested token has been reached or no tokens are left in the given string
		for (int tokenCount = 0; (tokenString.hasMoreTokens() && (tokenNumber > tokenCount)); tokenCount++) {
		     tempToken = tokenString.nextToken();
		}

		return tempToken;
	}

	/**
	 * Decodes base64 or quoted-printable, compared after trimming and lowercasing. Other
	 * encodings, and base64 that fails to decode, return null, so callers keep the raw text.
	 */
	private String decodeString (final String source, final String encoding)
	{

		String decoded = null;

		if (encoding.trim().toLowerCase().equals("base64")) {

			try {
				final JSBase64Decoder b64decoder = new JSBase64Decoder();

				decoded = b64decoder.processData (source);

			} catch (Exception e) {
			}

		} else if (encoding.trim().toLowerCase().equals("quoted-printable")) {

			final ByteBuf buf1 = new ByteBuf (source);
			final ByteBuf buf2 = new ByteBuf();
			final MimeQuotedPrintableDecoder qpDec = new MimeQuotedPrintableDecoder();

			qpDec.translate (buf1, buf2);

			decoded = buf2.toString();

		}

		return decoded;
	}


	/**
	 * Checks the recipients on a throwaway SMTP transaction, then sends the message for real.
	 * Returns "success" or a string starting with "Error: ".
	 */
	public String sendMail(JSMessage message, String fromAddress)
    {
		JSSMTPMailbox smtpMbox = new JSSMTPMailbox();
 		try
		{
            smtpMbox.connect(smtpHost);
			smtpMbox.setDebugMode(DEBUG);
		}
        catch (Exception e)
		{
			String error = "Error: An internal server error occured.";
			return error;
		}

		//send MAIL FROM and RCPT TO lines to see if mailbox sends an error response
		try
		{
    		Vector toVec = message.getToAddressVector();
    		Vector ccVec = message.getCCAddressVector();
    		Vector bccVec = message.getBCCAddressVector();
    		Vector rcptVec = new Vector();
    		// Recipients are checked in To, Cc, Bcc order.
    		if (toVec != null)
    		{
    			for (int x=0; x<toVec.size(); x++)
    			{
    				rcptVec.addElement((String) toVec.elementAt(x));
    			}
    		}
    		if (ccVec != null)
    		{
    			for (int x=0; x<ccVec.size(); x++)
    			{
    				rcptVec.addElement((String) ccVec.elementAt(x));
    			}
    		}
    		if (bccVec != null)
    		{
    			for (int x=0; x<bccVec.size(); x++)
    			{
    				rcptVec.addElement((String) bccVec.elementAt(x));
    			}
    		}

    		smtpMbox.sendServerLine(new StringBuffer("MAIL FROM: <").append(fromAddress).append(">").toString());
			String result = smtpMbox.readServerLine();
			int index = 0;
			int total = rcptVec.size();
			// Stops at the first reply whose SMTP code starts with 4 or 5; a rejected MAIL FROM
			// ends the check before any RCPT TO is sent.
			while ((!result.startsWith("4")) && (!result.startsWith("5")) && (index < total))
			{
				smtpMbox.sendServerLine(new StringBuffer("RCPT TO: <").append((String) rcptVec.elementAt(index)).append(">").toString());
				result = smtpMbox.readServerLine();
				index++;
			}

			//reset connection
			smtpMbox.sendServerLine("RSET");
			// RSET discards the test transaction so sendMail can start a new one on the same
			// connection.
			smtpMbox.readServerLine();

			// result holds the last reply read, so the error shows the first rejection, whether of
			// the sender or of a recipient.
			if ((result.startsWith("4")) || (result.startsWith("5")))
			{
				String error = new StringBuffer("Error: ").append(result).toString();
				return error;
			}
		}
		catch (Exception e)
		{
			String error = "Error: An internal server error occured.";
			return error;
		}

		//ok - send the mail
		try
		{
			smtpMbox.sendMail(message);
			smtpMbox.disconnect();
			return "success";
		}
		catch (JSServerCommandException e)
		{
			String error = "Error: The message could not be sent (Server Command error).";
			return error;
		}
		catch (IOException e)
		{

			String error = "Error: The message could not be sent (I/O error).";
			return error;
		}
	}

	/**
	 * Same as the two-argument sendMail, but first sets the receipt type and condition on the SMTP
	 * mailbox so they apply to the message it sends.
	 */
	public String sendMail(JSMessage message, String fromAddress, int receiptType, int receiptCond)
    {
		JSSMTPMailbox smtpMbox = new JSSMTPMailbox();
 		try
		{
            smtpMbox.connect(smtpHost);
			smtpMbox.setDebugMode(DEBUG);
			smtpMbox.setReceiptType(receiptType);
			smtpMbox.setReceiptCondition(receiptCond);
		}
        catch (Exception e)
		{
			String error = "Error: An internal server error occured.";
			return error;
		}

		//send MAIL FROM and RCPT TO lines to see if mailbox sends an error response
		try
		{
    		Vector toVec = message.getToAddressVector();
    		Vector ccVec = message.getCCAddressVector();
    		Vector bccVec = message.getBCCAddressVector();
    		Vector rcptVec = new Vector();
    		if (toVec != null)
    		{
    			for (int x=0; x<toVec.size(); x++)
    			{
    				rcptVec.addElement((String) toVec.elementAt(x));
    			}
    		}
    		if (ccVec != null)
    		{
    			for (int x=0; x<ccVec.size(); x++)
    			{
    				rcptVec.addElement((String) ccVec.elementAt(x));
    			}
    		}
    		if (bccVec != null)
    		{
    			for (int x=0; x<bccVec.size(); x++)
    			{
    				rcptVec.addElement((String) bccVec.elementAt(x));
    			}
    		}

    		smtpMbox.sendServerLine(new StringBuffer("MAIL FROM: <").append(fromAddress).append(">").toString());
			String result = smtpMbox.readServerLine();
			int index = 0;
			int total = rcptVec.size();
			while ((!result.startsWith("4")) && (!result.startsWith("5")) && (index < total))
			{
				smtpMbox.sendServerLine(new StringBuffer("RCPT TO: <").append((String) rcptVec.elementAt(index)).append(">").toString());
				result = smtpMbox.readServerLine();
				index++;
			}

			//reset connection
			smtpMbox.sendServerLine("RSET");
			smtpMbox.readServerLine();

			if ((result.startsWith("4")) || (result.startsWith("5")))
			{
				String error = new StringBuffer("Error: ").append(result).toString();
				return error;
			}
		}
		catch (Exception e)
		{
			String error = "Error: An internal server error occured.";
			return error;
		}

		//ok - send the mail
		try
		{
			smtpMbox.sendMail(message);
			smtpMbox.disconnect();
			return "success";
		}
		catch (JSServerCommandException e)
		{
			String error = "Error: The message could not be sent (Server Command error).";
			return error;
		}
		catch (IOException e)
		{

			String error = "Error: The message could not be sent (I/O error).";
			return error;
		}
	}
}
