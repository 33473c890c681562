package COM.elrorio.mailwidgets;

import java.io.IOException;
import java.util.Vector;

/**
 * This interface defines the 'session' object and the class
 * that implements this interface must be specialised for IMAP4 mail transactions.
 */

public interface JSIMAP4SessionInterface extends JSSessionInterface {

    /**
     * The standard IMAP4 port; connect has no way to use another.
     */
    public static final int IMAP4port = 143;

    /**
     * NONE means no connection; it lies outside the minState to maxState range.
     */
    public static final int NONE = -1;
    public static final int NON_AUTHENTICATED = 0;
    public static final int AUTHENTICATED = 1;
    public static final int SELECTED = 2;
    public static final int LOGOUT = 3;

    /**
     * Interface fields are implicitly static and final. These bounds limit what specifyState
     * accepts, so a new state must stay within them or move them.
     */
    public final int minState = NON_AUTHENTICATED;
    public final int maxState = LOGOUT;

    /**
     * login method.
     */
    public int login(String username, String password) throws IOException;

    /**
     * logout method.
     */
    public int logout() throws IOException;

    /**
     * readServerLines method.
     *
     * @return the lines
     */
    public java.util.Vector readServerLines();

    /**
     * retrieveCommandNumber method.
     */
    public int retrieveCommandNumber();


    /**
     * retrieveState method.
     */
    public int retrieveState();

    /**
     * specifyState method.
     */
    public void specifyState(int state);

    /**
     * getHostName method.
     */
    public String getHostName();

    /**
     * getUserName method.
     */
    public String getUserName();

    /**
     * getPassword method.
     */
    public String getPassword();


    /**
     * retrieveMailbox method.
     */
    public String retrieveMailbox();

    /**
     * specifyMailbox method.
     */
    public void specifyMailbox(String mailboxName);

    /**
     * sendServerLineRaw method.
     * Sends a line to the server without a command tag.
     */
    public int sendServerLineRaw(String line);
}
