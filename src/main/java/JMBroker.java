import COM.elrorio.mailwidgets.JSConnection;
import COM.elrorio.mailwidgets.JSIMAP4Mailbox;
import COM.elrorio.mailwidgets.JSPOP3Mailbox;
import COM.elrorio.mailwidgets.JSServerCommandException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.Properties;

/**
* The broker server, as a Remote Method Invocation server.
*/


public class JMBroker extends UnicastRemoteObject implements BrokerServer, Runnable 	{

	/**
	 * Parsed once from the configuration, or set later by debug(); passed to every mailbox and
	 * server created after that.
	 */
	boolean DEBUG = false; // true to turn on the mailbox debug mode
	Properties config;
	String popHost;
	String imapHost;
	String workingDir;
	String attDirPath;
	/**
	 * Stays 1099 unless the constructor taking a port is used.
	 */
	int portNum = 1099;
	String rmiHost;
	/**
	 * Raised by addOne and lowered by subtractOne; it is not read back from the RMI registry.
	 */
	int numThreads; // the actual number of user threads alive right now
	/**
	 * A peak value that is only ever raised, in addOne.
	 */
	int maxThreads; // the maximum number of threads alive at one time
	Date maxTime; // the time when maxThreads was last exceeded
	char SEP = File.separatorChar;
	Date now;
	String time;
// logging
	String logFileName;
	File logFile;
	PrintStream logOut;

/**
* Create a broker server for this host, using default port 1099.
*
* @param props	the server configuration properties.
* @exception	RemoteException
*/
	public JMBroker(Properties props) throws RemoteException 	{

		// The same Properties object is passed on to every POP3 and IMAP4 server created here.
		this.config = props;

// server hosts and debug flag from the configuration
		popHost = config.getProperty("mocha.server.pophost", "localhost");
		imapHost = config.getProperty("mocha.server.imaphost", "localhost");
		String deb = config.getProperty("mocha.server.debug", "false");
		// Surrounding spaces and case are ignored, so " TRUE " enables debug; any other value
		// leaves it off.
		if (deb.trim().equalsIgnoreCase("true")) {
			DEBUG = true;
		}
	}

/**
* Create a broker server for this host, using default port 1099.
*
* @param props	the server configuration properties.
* @param workingDirectory	the path to the Mocha working directory.
* @param attachmentDirPath	the path to the attachment directory
* @exception	RemoteException
*/
	public JMBroker(
		Properties props,
		String workingDirectory,
		String attachmentDirPath) throws RemoteException {

		this(props);
		workingDir = workingDirectory;
		attDirPath = attachmentDirPath;
	}

/**
* Create a broker server for this host, using any valid port.
*
* @param props	the server configuration properties.
* @param workingDirectory	the path to the Mocha working directory.
* @param attachmentDirPath	the path to the attachment directory
* @param port	the exact port number to use
* @exception	RemoteException
*/
	public JMBroker(
		Properties props,
		String workingDirectory,
		String attachmentDirPath,
		int port) throws RemoteException {

		this(props);
		workingDir = workingDirectory;
		attDirPath = attachmentDirPath;
		portNum = port;
		// Only this constructor sets rmiHost, and only it can change portNum, so a non-default
		// port always has a host to build the full RMI URL.
		rmiHost = System.getProperty("java.rmi.server.hostname", "localhost");
	}

/**
* Authenticate the given user's email ID and password on the POP3 host. Return either
* numeric string (the number of retrieved messages) if successful, or an alphanumeric
* String of the form ERROR: errorMessage if unsuccessful.
*
* @param	user	the login ID of the user
* @param	password	the authentication password of the user
* @return	a String representing the number of messages retrieved on the server.
*/
	public String authenticatePop(String user, String password) {

		return authenticatePop(user, password, popHost);
	}

	/**
	* Authenticate the given user's email ID and password on the chosen POP3 host.
	* Return either the an alphanumeric String (the number of retrieved messages)
	* if successful, or an alphanumeric String of the form ERROR: errorMessage if
	* unsuccessful.
	*
	* @param	user	the login ID of the user
	* @param	password	the authentication password of the user
	* @param	newPopHost	the host which the connection should be opened to.
	* @return	a String representing the number of messages retrievable on the server.
	*/
		public String authenticatePop(
			String user,
			String password,
			String newPopHost) {

	// try to login
			JSConnection connection = new JSConnection(newPopHost, user, password);
			JSPOP3Mailbox tester = null;
			try {
				// If this constructor throws, tester stays null and the logout in the catch block
				// fails silently.
				tester = new JSPOP3Mailbox(connection);
				tester.setDebugMode(DEBUG);
				int numTotal = tester.retrieveNumberOfMessages();
				// The count is taken before logout, and the directories are made only after
				// logout.
				tester.logout();
				String returnVal = String.valueOf(numTotal);
				// If creating the user's directories throws, the catch below reports it as a
				// failed login.
				loginSuccess(user);
				return returnVal;
			} catch (Exception ex) {
				try {
					// Ignores failures here, including a null tester or a session already logged
					// out.
					tester.logout();
				} catch (Exception e) { }
				return loginFailed(user, ex);
			}
		}

/**
* Authenticate the given user's email ID and password on the IMAP4 host. Return either
* an alphanumeric String of the form 'number_of_retrieved_messages|
* number_of_unviewed_messages' if successful, or an alphanumeric String of the
* form ERROR: errorMessage if unsuccessful.
*
* @param	user	the login ID of the user
* @param	password	the authentication password of the user
* @return	a String representing the number of messages retrievable on the server.
*/
	public String authenticateImap(String user, String password) {

		return authenticateImap(user, password, imapHost);
	}

	/**
	* Authenticate the given user's email ID and password on the chosen IMAP4 host.
	* Return either an alphanumeric String of the form
	* 'number_of_retrieved_messages|number_of_unviewed_messages' if successful,
	* or an alphanumeric String of the form ERROR: errorMessage if unsuccessful.
	*
	* @param	user	the login ID of the user
	* @param	password	the authentication password of the user
	* @param	newImapHost	the host which the connection should be opened to.
	* @return	a String representing the number of messages retrievable on the server.
	*/
		public String authenticateImap(
			String user,
			String password,
			String newImapHost) {

	// try to login
			JSConnection connection = new JSConnection(newImapHost, user, password);
			JSIMAP4Mailbox tester = null;
			try {
				tester = new JSIMAP4Mailbox(connection);
				tester.setDebugMode(DEBUG);
				// Both counts below are for INBOX only.
				tester.select("INBOX", false);
				int numTotal = tester.retrieveNumberOfMessages();
				int numNew = tester.retrieveNumberOfNewMessages();
				tester.logout();
				// For example, 12 messages with 3 new gives "12|3".
				String returnVal = new StringBuffer(String.valueOf(numTotal)).append("|").append(numNew).toString();
				// A directory failure here is caught by the generic handler below, not reported as
				// a failed login.
				loginSuccess(user);
				return returnVal;
			} catch (JSServerCommandException jsx) {
				try { tester.logout(); } catch (Exception e) { }
				return loginFailed(user, jsx);
			} catch (Exception e2) {
				try { tester.logout(); } catch (Exception e) { }
				log("->Broker:"+user+":Error authenticating user:"+e2.toString());
				String errorStr = "ERROR: ";
				String exStr = e2.toString();
				int colonAt = exStr.indexOf(":");
				String exMsg; // trim the generic Java exception
				if (colonAt == -1) {
					exMsg = exStr;
				} else {
					// Skips the colon and the space after it, so "java.io.IOException: timed out"
					// becomes "timed out".
					exMsg = exStr.substring(colonAt+2);
				}
				errorStr = new StringBuffer(String.valueOf(errorStr)).append(exMsg).toString();
				return errorStr;
			}
		}

/**
* Create a server thread for the given POP3 user on the default POP host.
*
* @param	user	the login ID of the user
* @param	password	the authentication password of the user
* @return	the name the server was bound under.
*/
	public String getPopServer(String user, String password) {

		return getPopServer(user, password, popHost);
	}

	/**
	* Create a server thread for the given POP3 user on the given POP host.
	*
	* @param	user	the login ID of the user
	* @param	password	the authentication password of the user
	* @param	newPopHost	the host which the connection should be opened to.
	* @return	the name the server was bound under.
	*/
		public String getPopServer(
			String user,
			String password,
			String newPopHost) {

			String serverName;
			try {
				// For example, user "ann" on host "mail" gives "JMann_mail"; getServerCount
				// depends on the "JM" prefix.
				serverName = new StringBuffer("JM").append(user).append("_").append(newPopHost).toString();
				// A name with a separator would share another user's directory, as in makeDirs.
				if (user.indexOf(SEP) != -1) throw new Exception("Invalid user name");
				JMPopServer server = new JMPopServer(this, user, password, newPopHost, config, workingDir, attDirPath);
				if (DEBUG) {
					server.debug();
				}
				// rebind returns void
				if (portNum == 1099) {
					// rebind replaces an earlier binding under the same name, so a second login by
					// the same user on the same host replaces the first server.
					Naming.rebind(serverName, server);
				} else {
					String fullName = new StringBuffer("//").append(rmiHost).append(":").append(portNum).append("/").append(serverName).toString();
					Naming.rebind(fullName, server);
				}
				// addOne also records a new peak in maxThreads and maxTime.
				addOne();
				if (numThreads > maxThreads) {
					maxThreads = numThreads;
					maxTime = new java.util.Date();
				}
				now = new Date();
				// Keeps weekday, month, day and time from Date.toString, dropping the zone and
				// year.
				String time = now.toString().substring(0,19);
				log(
					new StringBuffer(String.valueOf(time))
						.append(" Created client for '")
						.append(user)
						.append("' (POP3 on ")
						.append(newPopHost)
						.append("). [")
						.append(numThreads)
						.append("]")
						.toString());
				return serverName;
			} catch (Exception e) {
				log("->Broker:"+user+":Error creating POP3 client:"+e.toString());
			}
			// On failure the caller gets only null; the cause goes to the log.
			return null;
		}

/**
* Create a server thread for the given IMAP4 user on the default IMAP host.
*
* @param	user	the login ID of the user
* @param	password	the authentication password of the user
* @return	the name the server was bound under.
*/
	public String getImapServer(String user, String password) {

		return getImapServer(user, password, imapHost);
	}

	/**
	* Create a server thread for the given IMAP4 user on the given IMAP host.
	*
	* @param	user	the login ID of the user
	* @param	password	the authentication password of the user
	* @param	newImapHost	the host which the connection should be opened to.
	* @return	the name the server was bound under.
	*/
		public String getImapServer(
			String user,
			String password,
			String newImapHost) {
			String serverName;
			try {
				serverName = new StringBuffer("JM").append(user).append("_").append(newImapHost).toString();
				// A name with a separator would share another user's directory, as in makeDirs.
				if (user.indexOf(SEP) != -1) throw new Exception("Invalid user name");
				JMImapServer server = new JMImapServer(this, user, password, newImapHost, config, workingDir, attDirPath);
				if (DEBUG) {
					server.debug();
				}
				// rebind returns void
				if (portNum == 1099) {
					Naming.rebind(serverName, server);
				} else {
					String fullName = new StringBuffer("//").append(rmiHost).append(":").append(portNum).append("/").append(serverName).toString();
					Naming.rebind(fullName, server);
				}
				addOne();
				now = new Date();
				String time = now.toString().substring(0,19);
				log(
					new StringBuffer(String.valueOf(time))
						.append(" Created client for '")
						.append(user)
						.append("' (IMAP4 on ")
						.append(newImapHost)
						.append("). [")
						.append(numThreads)
						.append("]")
						.toString());
				return serverName;
			} catch (Exception e) {
				log("->Broker:"+user+":Error creating IMAP4 client:"+e.toString());
			}
			return null;
		}

/**
* When a server thread terminates, it uses this to remove itself from the server list.
*
* @param	name	the name of the thread to remove.
*/
	public void removeServer(String name) {
		try {
			String serverName = name;
			// A bare name resolves against the local registry on the default port; another port
			// takes the full name the server was bound under. Errors, including an unknown name,
			// are ignored.
			if (portNum != 1099) {
				serverName = new StringBuffer("//").append(rmiHost).append(":").append(portNum).append("/").append(name).toString();
			}
			Naming.unbind(serverName);
		} catch (Exception e) {
		}
	}

/**
* Count how many current server threads we currently have running.
*
* @return	a count of the current JMail server threads.
*/
	int getServerCount() {

		int matches = 0;
		try {
			// The listed names carry this prefix, for example "//localhost:1099/JMann_mail".
			String prefix = "//localhost:" + portNum + "/";
			String[] listing = Naming.list(prefix);
			int num = listing.length;
			for (int x = 0; x < num; x++) {
				// Counts names with the "JM" prefix used for user servers, except those beginning
				// "JMBroker".
				if (listing[x].startsWith(prefix + "JM") && !listing[x].startsWith(prefix + "JMBroker")) {
					matches++;
				}
			}
			return matches;
		} catch (Exception e) {
			// On error the count so far is returned, which is zero when the listing itself failed.
			System.out.println(e.toString());
		}
		return matches;
	}

/**
* Text output to a logfile and the console.
*/
	void log(String msg) {

		if (logOut == null) {
			// The path is relative to the process's current directory.
			logFileName =
				new StringBuffer("logs")
				.append(this.SEP)
				.append("mochaserv.log")
				.toString();

			try {
				// Opened in append mode, so earlier log lines are kept. If opening fails, logOut
				// stays null and the next call tries again.
				logOut = new PrintStream(new FileOutputStream(logFileName, true));
			} catch (Exception e) {
			}
		}
		if (logOut != null) {
			logOut.println(msg);
		}
		// The console always gets the message, even when the log file could not be opened.
		System.out.println(msg);
	}

/**
* Create the directory tree for a given user, if necessary.
*/
	void makeDirs(String user) throws Exception {

		char[] source = user.toCharArray();

		// An empty user name throws ArrayIndexOutOfBoundsException here.
		char firstChar = source[0];

		char secondChar;
		if (source.length > 1) {
			secondChar = source[1];
		} else {
			// One-character names use '0' as the second bucket, so "x" goes to users/x/0/x. "ann"
			// goes to users/a/n/ann.
			secondChar = '0';
		}

		String topBucketDirPath =
			new StringBuffer(String.valueOf(workingDir))
			.append(SEP)
			.append("users")
			.append(SEP)
			.append(firstChar)
			.toString();
		String bucketDirPath =
			new StringBuffer(String.valueOf(topBucketDirPath))
			.append(SEP)
			.append(secondChar)
			.toString();
		String userDirPath =
			new StringBuffer(String.valueOf(bucketDirPath))
			.append(SEP)
			.append(user)
			.toString();

		String usersDirPath =
			new StringBuffer(String.valueOf(workingDir))
			.append(SEP)
			.append("users")
			.toString();
		File usersDir = new File(usersDirPath);
		// Canonical paths resolve ".." and separators inside the user name, so a name that would
		// escape the users directory is refused before anything is created. A name with a separator
		// is refused too, since "a/aaron" would resolve to aaron's own directory.
		if ((user.indexOf(SEP) != -1)
			|| !isInside(usersDir, new File(topBucketDirPath))
			|| !isInside(usersDir, new File(bucketDirPath))
			|| !isInside(usersDir, new File(userDirPath))) {
			throw new Exception("Invalid user name");
		}

		File topBucketDir = new File(topBucketDirPath);
		if (!topBucketDir.exists()) {
			topBucketDir.mkdir();
		}

		File bucketDir = new File(bucketDirPath);
		if (!bucketDir.exists()) {
			bucketDir.mkdir();
		}

		File userDir = new File(userDirPath);
		if (!userDir.exists()) {
			// Only a missing user directory is created, so existing user files are never replaced
			// through this path.
			makeUserDir(user, userDir, userDirPath);
		}
	}

/**
* Check that a path lies below the given base directory.
*/
	private static boolean isInside(File base, File f) throws java.io.IOException {
		// The trailing separator stops a sibling such as "users2" from matching "users". The base
		// itself does not count as inside it.
		String basePath = base.getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(basePath);
	}

/**
* Create the user directory and fill it with the two basic files from the defaults folder.
*/
	void makeUserDir(String user, File userDir, String userDirPath) throws Exception {

		userDir.mkdir();

		File addressFile = new File(userDirPath, "addresses.txt");
		// Without append, this overwrites any existing file.
		PrintStream out = new PrintStream(new FileOutputStream(addressFile));
		String defaultPath =
			new StringBuffer(String.valueOf(workingDir))
			.append(SEP)
			.append("defaults")
			.append(SEP)
			.append("addresses.txt")
			.toString();
		DataInputStream in = null;
		String nextLine;
		try {
			in = new DataInputStream(new FileInputStream(defaultPath));
			nextLine = in.readLine();
			while (nextLine != null) {
				// Copied line by line, so line endings become the platform's own.
				out.println(nextLine);
				nextLine = in.readLine();
			}
		} finally {
			out.close();
			if (in != null) in.close();
		}

		File propsFile = new File(userDirPath, "properties.txt");
		// The same copy steps are repeated for the second default file.
		out = new PrintStream(new FileOutputStream(propsFile));
		defaultPath =
			new StringBuffer(String.valueOf(workingDir))
			.append(SEP)
			.append("defaults")
			.append(SEP)
			.append("properties.txt")
			.toString();
		in = null;
		try {
			in = new DataInputStream(new FileInputStream(defaultPath));
			nextLine = in.readLine();
			while (nextLine != null) {
				out.println(nextLine);
				nextLine = in.readLine();
			}
		} finally {
			out.close();
			if (in != null) in.close();
		}

		now = new Date();
		time = now.toString().substring(0,19);
		log(new StringBuffer(String.valueOf(time)).append(" Created user directory for '").append(user).append("'.").toString());

	}

/**
* Dummy connection tester.
*
* @return	true
*/
	public boolean confirm() {
		return true;
	}

/**
* Increment the thread count.
*/
	public synchronized void addOne() {
		// Every time the count goes above the old peak, the peak and its time are recorded.
		numThreads++;
		if (numThreads > maxThreads) {
			maxThreads = numThreads;
			maxTime = new java.util.Date();
		}
	}

/**
* Decrement the thread count.
*/
	public synchronized void subtractOne() {
		// No lower bound is checked, so the count goes negative if this is called more often than
		// addOne.
		numThreads--;
	}

/**
* Output to the log file and console.
* @param s	the string to output.
*/
	public void output(String s) {
		now = new Date();
		String time = now.toString().substring(0,19);
		log(
			new StringBuffer(String.valueOf(time))
				.append(" ")
				.append(s)
				.append(" [")
				.append(numThreads)
				.append("]")
				.toString());
	}

/**
* Turn debug mode on.
*/
	public void debug() {
		DEBUG = true;
	}

/**
* Get the number of currently active threads on this server.
* @return 	the thread count.
*/
	public int getNumThreads() {
		// This is the broker's own counter, not a count taken from the registry.
		return numThreads;
	}

/**
* Dummy Runnable.
*/
	public void run() { }

/**
* Common ops when a user logs in.
* @param	user	the username of the user.
*/
		void loginSuccess(String user) throws Exception {

			now = new Date();
			time = now.toString().substring(0,19);
			log(
				new StringBuffer(String.valueOf(time))
					.append(" Authenticated user '")
					.append(user)
					.append("'.")
					.toString());

			// Runs on every successful login; throws if the user name is refused or the
			// directories cannot be made.
			makeDirs(user);
		}

/**
* Common ops when a user login fails.
* @param	user	the username of the user.
* @param	ex	the exception reported by the mail library.
* @return	an alphanumeric string of the form ERROR: errorMessage
*/
		String loginFailed(String user, Exception ex) {

			now = new Date();
			time = now.toString().substring(0,19);
			log(
				new StringBuffer(String.valueOf(time))
					.append(" Authentication failed for user '")
					.append(user)
					.append("'.")
					.toString());
			String errorStr = "ERROR: ";
			String exStr = ex.toString();
			int colonAt = exStr.indexOf(":");
			String exMsg; // trim the generic Java exception.
			if (colonAt == -1) {
				exMsg = exStr;
			} else {
				// Drops everything up to and including ": ", the same trimming used for IMAP4
				// errors.
				exMsg = exStr.substring(colonAt+2);
			}
			errorStr = new StringBuffer(String.valueOf(errorStr)).append(exMsg).toString();
			return errorStr;
		}

	public int getNumberOfMessagesPop (String user, String password, String mailbox)	{
				return -1;
	}
	public int getNumberOfMessagesImap (String user, String password, String mailbox)	{
				return -1;
	}
	public int getNumberOfMessagesPop (String user, String password)	{
				return -1;
	}
	public int getNumberOfMessagesImap (String user, String password)	{
				return -1;
	}
	public int getNumberOfNewMessages (String user, String password)	{
				return -1;
	}
}
