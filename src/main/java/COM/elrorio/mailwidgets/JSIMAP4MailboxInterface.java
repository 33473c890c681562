package COM.elrorio.mailwidgets;

import java.io.IOException;
import java.util.Vector;

/**
 * This interface defines the 'mailbox' object and the class that
 * implements this interface must be specialized for IMAP4 mail transactions.
 */
public interface JSIMAP4MailboxInterface extends JSIncomingMailboxInterface {

    /**
     * retrieveNumberOfNewMessages method.
     */
    public int retrieveNumberOfNewMessages() throws IOException;

    /**
     * retrieveSession method.
     */
    public JSIMAP4SessionInterface retrieveSession();

    /**
     * specifySession method.
     */
    public void specifySession(JSIMAP4SessionInterface session);


    // Mailbox-Specific Commands methods

    /**
     * select method.
     */
    public JSIMAP4MailboxInterface select(JSIMAP4MailboxInterface mailbox, boolean readWrite) throws IOException;

    /**
     * select method.
     */
    public JSIMAP4MailboxInterface select(String mailboxName, boolean readWrite) throws IOException;

    /**
     * unselect method.
     */
    public int unselect() throws IOException;

    /**
     * getMailboxName method.
     */
    public String getMailboxName();

    /**
     * setMailboxName method.
     */
    public void setMailboxName(String mailboxName);


    // Mailbox Subscription Commands methods

    /**
     * subscribe method.
     */
    public int subscribe(String mailboxName) throws IOException;

    /**
     * unsubscribe method.
     */
    public int unsubscribe(String mailboxName) throws IOException;

    /**
     * list method.
     */
    public java.util.Vector list(String referenceName, String mailboxPath) throws IOException;

    /**
     * lsub method.
     */
    public java.util.Vector lsub(String referenceName, String mailboxPath) throws IOException;


    // General Mailbox Commands methods

    /**
     * check method.
     */
    public int check() throws IOException;

    /**
     * create method.
     */
    public JSIMAP4MailboxInterface create() throws IOException;

    /**
     * create method.
     */
    public int create(String mailboxName, boolean current) throws IOException;

    /**
     * create method.
     */
    public JSIMAP4MailboxInterface create(String mailboxName) throws IOException;

    /**
     * create method.
     */
    public JSIMAP4MailboxInterface create(JSIMAP4MailboxInterface mailbox) throws IOException;

    /**
     * delete method.
     */
    public int delete(String mailboxName) throws IOException;

    /**
     * rename method.
     */
    public int rename(String oldMailboxName, String newMailboxName) throws IOException;


    // Mailbox Messages Commands methods

    /**
     * addMessage method.
     */
    public int addMessage(String mailboxName, JSMessage message, boolean current) throws IOException;

    /**
     * searchHeader method.
     */
    public int[] searchHeader(String headerName, String headerElement) throws IOException;

    /**
     * searchText method.
     */
    public int[] searchText(String text) throws IOException;

    /**
     * specifyFlags method.
     */
    public int specifyFlags(int index, String flags, boolean set) throws IOException;

    /**
     * retrieveFlags method.
     */
    public String[] retrieveFlags(int index) throws IOException;

    /**
     * retrieveAvailableFlags method.
     */
    public String[] retrieveAvailableFlags();

    /**
     * getReadWriteState method.
     */
    public boolean getReadWriteState();

    /**
     * setReadWriteState method.
     */
    public void setReadWriteState(boolean commandsAllowed);

    /**
     * setSelected method.
     */
    public void setSelected(boolean selected);

    /**
     * getSelected method.
     */
    public boolean getSelected();

    // Optional Commands methods

    /**
     * copy method.
     */
    public int copy(int start, int end, JSIMAP4MailboxInterface mailbox) throws IOException;

    /**
     * copy method.
     */
    public int copy(int start, int end, String mailboxName) throws IOException;

}
