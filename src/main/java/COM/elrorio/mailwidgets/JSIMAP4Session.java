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
import java.util.Vector;

/**
 * Self-contained tool that can connect and logon to IMAP4 server.
 * It allows the sending of IMAP4 commands.  This class is not concerned
 * with the Message-Access Commands, rather it takes care of the lower
 * level socket commands to which all messages-related commands are aimed at.
 * It can manage one connection and logon to a single server.
 */
public class JSIMAP4Session implements JSIMAP4SessionInterface, Serializable {

    // private transient members
    private transient Socket socket;
    private transient DataInputStream streamIn;
    private transient PrintStream streamOut;

    private String line;
    private String mailbox = "inbox";
    private java.util.Vector responses;

    private int state = NONE;
    /**
     * Starts at -1 because sendServerLine increments before tagging, so the first command goes out
     * as a0.
     */
    private int commandNumber = -1;

    private String hostName;
    private String userName;
    // kept out of the serialized form, so a deserialized session is not logged in again
    private transient String password;

    private boolean debug = false;
    /**
     * Constructor for the JSIMAP4Session object
     */

    public JSIMAP4Session() {
    }


    /**
     * Constructor for the JSIMAP4Session object
     */
    public JSIMAP4Session(JSConnection conn) throws IOException {
        connect(conn);
    }


    /**
     * readObject method.
     *
     * @param stream
     * @exception Exception
     */
    private void readObject(ObjectInputStream stream)
            throws Exception {
        stream.defaultReadObject();
        // Socket and streams are transient, so the connection is reopened on deserialisation. A
        // host that cannot be reached makes readObject throw.
        if (hostName != null) {
            connect(hostName);
        }
        if (userName != null && password != null) {
            login(userName, password);
        }
    }


    /**
     * connect method.
     */
    public int connect(JSConnection conn) throws IOException {
        // Login failure closes the socket and resets state before the exception is passed on.
        connect(conn.getHostName());
        try {
            login(conn.getUserName(), conn.getPassword());
        } catch (IOException e) {
            disconnect();
            throw e;
        }
        return 1;
    }


    /**
     * connect method.
     */
    public int connect(String host) throws IOException {
        socket = new Socket(host, IMAP4port);
        streamIn = new DataInputStream(
                new BufferedInputStream(socket.getInputStream()));
        streamOut = new PrintStream(socket.getOutputStream());
        // A fresh queue per connection, so no literal lines left from an earlier socket are handed
        // out.
        responses = new java.util.Vector();
        // The greeting is consumed here. Without one the socket is closed and state and hostName
        // stay unchanged.
        if (readServerLine() == null) {
            socket.close();
            throw new IOException("No greeting from " + host);
        }
        state = NON_AUTHENTICATED;
        hostName = host;
        return 1;

    }


    /**
     * connect method.
     */
    public int connect(InetAddress host) throws IOException {
        return connect(host.getHostName());

    }


    /**
     * login method.
     */
    public int login(String user, String pass) throws IOException {

        // LOGIN is only allowed straight after connect. Once logged in, another login throws.
        if (state != NON_AUTHENTICATED) {
            throw new JSSessionStateException("NON-AUTHENTICATED");
        }
        sendServerLine("LOGIN " + quoteString(user) + " " + quoteString(pass));

        // the tagged reply is the last line; untagged lines such as CAPABILITY may come first
        java.util.Vector linesVector = readServerLines();
        // readServerLines always adds at least one element, so lastElement is the tagged reply, or
        // null if the connection closed.
        String temp = (String) linesVector.lastElement();
        if (temp == null) {
            throw new JSServerCommandException("null server response");
        }

        // Checked in the order BAD, NO, OK. The text after the keyword becomes the message, for
        // example "a0 NO bad password" gives "bad password". The 5 and 4 are the lengths of " BAD
        // " and " NO ".
        int badIndex = temp.indexOf(" BAD ");
        int noIndex = temp.indexOf(" NO ");
        int okIndex = temp.indexOf(" OK ");


        if (badIndex != -1) {
            throw new JSServerCommandException(temp.substring(badIndex + 5));
        } else if (noIndex != -1) {
            throw new JSServerCommandException(temp.substring(noIndex + 4));
        } else if (okIndex != -1) {
            state = AUTHENTICATED;
            userName = user;
            password = pass;
            return 1;
        }

        // A reply carrying none of the three keywords is reported whole.
        throw new JSServerCommandException(temp);
    }


    /**
     * Formats a value as an IMAP4 quoted string.
     */
    static String quoteString(String value) throws IOException {
        // A null value is sent as the text null.
        String text = String.valueOf(value);
        // A line break would end the command line early, so such values are refused before
        // anything is sent.
        if (text.indexOf('\r') != -1 || text.indexOf('\n') != -1) {
            throw new IOException("Line breaks are not allowed in IMAP4 strings");
        }
        StringBuffer quoted = new StringBuffer(text.length() + 2);
        quoted.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Backslash and quote are escaped, for example ab"c\ becomes "ab\"c\\".
            if (c == '\\' || c == '"') {
                quoted.append('\\');
            }
            quoted.append(c);
        }
        quoted.append('"');
        return quoted.toString();
    }


    /**
     * logout method.
     */
    public int logout() throws IOException {
        String tagged;

        sendServerLine("LOGOUT");
        line = readServerLine();
        // The second token of "* BYE logging out" is BYE.
        tagged = retrieveToken(line, " ", 2);

        if (tagged.toLowerCase().equals("bye")) {
            state = LOGOUT;
            disconnect();
            return 1;
        } else {
            throw new IOException();
        }
    }


    /**
     * disconnect method.
     */
    public int disconnect() throws IOException {

        // Requires a prior connect, since socket is otherwise null. Credentials and host are
        // cleared so readObject does not reconnect.
        socket.close();
        state = NONE; //disconnected from Server
        userName = null;
        password = null;
        hostName = null;
        return 1;

    }


    /**
     * sendServerLine method.
     */
    public int sendServerLine(String line) {
        // Incremented before sending, so retrieveCommandNumber matches the tag readServerLines
        // waits for.
        commandNumber++;
        try {
            if (debug) {
                // keep the password out of the debug output
                String shown = line.startsWith("LOGIN ")
                        ? "LOGIN " + retrieveToken(line, " ", 2) + " ****"
                        : line;
                System.out.println(commandNumber + ": " + shown);
            }


            line += "\r\n";

            // Tags look like a0, a1, a2.
            streamOut.print("a" + commandNumber + " " + line);
            streamOut.flush();

            return 1;

        } catch (Exception e) {
            System.out.println(e);
        }

        return -1;
    }


    /**
     * sendServerLineRaw method.
     */
    public int sendServerLineRaw(String line) {
        try {
            if (debug) {
                System.out.println(line);
            }

            line += "\r\n";
            // No tag and no increment of commandNumber, so the pending tagged reply is still
            // matched.
            streamOut.print(line);
            streamOut.flush();

            return 1;
        } catch (Exception e) {
            System.out.println(e);

        }
        return -1;
    }


    /**
     * readServerLine method.
     */
    public String readServerLine() {
        try {
            // A literal {n} is read by its octet count and handed out line by line, so that when
            // it does not end in a line break the ")" after it still comes as a line of its own.
            if (!responses.isEmpty()) {
                // Queued literal lines are returned before anything new is read from the socket.
                line = (String) responses.remove(0);
            } else {
                line = streamIn.readLine();
                if (line != null && line.matches(".*\\{\\d+\\}")) {
                    // For "* 1 FETCH (BODY[] {7}" exactly 7 bytes are read. ISO-8859-1 maps each
                    // byte to one char.
                    byte[] literal = new byte[Integer.parseInt(line.substring(line.lastIndexOf('{') + 1, line.length() - 1))];
                    streamIn.readFully(literal);
                    String[] lines = new String(literal, "ISO-8859-1").split("\r?\n", -1);
                    for (int i = 0; i < lines.length; i++) {
                        // With limit -1 a trailing empty piece is kept and then dropped.
                        // "ab\r\ncd" queues ab and cd, while "ab\r\n" queues only ab.
                        if (i < lines.length - 1 || lines[i].length() > 0) responses.addElement(lines[i]);
                    }
                }
            }

            if (debug) {
                System.out.println(line);
            }

            return line;
        } catch (Exception e) {
            // Any read error yields null, the same result as a closed stream.
            System.out.println(e);
        }

        return null;
    }


    /**
     * readServerLines method.
     */
    public java.util.Vector readServerLines() {

        java.util.Vector linesVector = new java.util.Vector();

        try {
            line = readServerLine();
            linesVector.addElement(line);

            // a null line (connection closed) ends the reply and is left last for the caller
            while (line != null && !line.toLowerCase().startsWith("a" + commandNumber)) {

                line = readServerLine();
                linesVector.addElement(line);
            }

            return linesVector;

        } catch (Exception e) {
            System.out.println(e);
        }

        // Null here, unlike the null element added when the connection closes.
        return null;
    }


    /**
     * retrieveCommandNumber method.
     */
    public int retrieveCommandNumber() {
        return commandNumber;
    }


    /**
     * retrieveToken method.
     */
    public String retrieveToken(String text, String tokenDelimiter, int number) {
        String tempToken;
        String tempStr = "";
        int i = 0;

        if (text == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(text, tokenDelimiter);

        // number counts from 1. If there are fewer tokens, the last is returned; if number is 0 or
        // less, "" is returned. For example ("x y z", " ", 2) gives "y".
        while (st.hasMoreTokens() && i < number) {
            tempToken = st.nextToken();
            tempStr = tempToken;
            i++;
        }

        return (tempStr.trim());
    }


    /**
     * retrieveState method.
     */
    public int retrieveState() {
        return state;
    }


    /**
     * specifyState method.
     */
    public void specifyState(int state) {
        // Out-of-range values are ignored silently. NONE lies below minState, so it can only be
        // set internally.
        if ((state < minState) || (state > maxState)) {
            return;
        }

        this.state = state;
    }


    /**
     * getHostName method.
     */
    public String getHostName() {
        return hostName;
    }


    /**
     * getUserName method.
     */
    public String getUserName() {
        return userName;
    }


    /**
     * getPassword method.
     */
    public String getPassword() {
        return password;
    }


    /**
     * retrieveMailbox method.
     */
    public String retrieveMailbox() {
        return mailbox;
    }


    /**
     * specifyMailbox method.
     */
    public void specifyMailbox(String mailbox) {
        this.mailbox = mailbox;
    }


    /**
     * retrieveInputStream method.
     */
    public InputStream retrieveInputStream() {
        return streamIn;
    }

    /**
     * retrieveOutputStream method.
     */
    public OutputStream retrieveOutputStream() {
        return streamOut;
    }


    /**
     * setDebugMode method.
     */
    public void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }


    /**
     * getDebugMode method.
     */
    public boolean getDebugMode() {
        return debug;
    }


}
