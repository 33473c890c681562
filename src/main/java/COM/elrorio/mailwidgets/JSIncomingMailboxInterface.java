package COM.elrorio.mailwidgets;

import java.io.IOException;
import java.util.Hashtable;

/**
 * This interface defines the Incoming Mailbox.
 * <p>Its methods throw {@link java.io.IOException} to
 * any caller that performs an unsuccessfull action.</p>
 * <p>See {@link JSMailboxInterface} for more methods shared by both Outgoing and Incoming Mailboxes.</p>
 * @see JSMailboxInterface
 */

public interface JSIncomingMailboxInterface extends JSMailboxInterface {
    /**
     * undeleteMessage method.
     *
     * @param messageNumber
     * @exception IOException
     */
    public int undeleteMessage(int messageNumber)
            throws IOException;

    /**
     * retrieveHeader method.
     *
     * @param messageNumber
     * @exception IOException
     */
    public java.util.Hashtable retrieveHeader(int messageNumber)
            throws IOException;

    /**
     * retrieveMessage method.
     *
     * @param messageNumber
     * @exception IOException
     */
    public JSMessage retrieveMessage(int messageNumber)
            throws IOException;


    /**
     * retrievePartialMessage method
     *
     * @param messageNumber
     * @param lines
     * @exception IOException
     */
    public String[] retrievePartialMessage(int messageNumber, int lines)
            throws IOException;

    /**
     * retrieveMessageID method
     *
     * @param messageNumber
     * @exception IOException
     */
    public String retrieveMessageID(int messageNumber) throws IOException;

    /**
     * retrieveMessageIDs method
     *
     * @exception IOException
     */
    public String[] retrieveMessageIDs() throws IOException;


    /**
     * retrieveMessageSize method
     *
     * @param messageNumber
     * @exception IOException
     */
    public int retrieveMessageSize(int messageNumber) throws IOException;


    /**
     * retrieveMessageSizes method
     *
     * @exception IOException
     */
    public int[] retrieveMessageSizes() throws IOException;

    /**
     * login method.
     *
     * @param password
     * @param username
     * @exception IOException
     */
    public int login(String username, String password)
            throws IOException;


    /**
     * logout method.
     */
    public int logout() throws IOException;


    /**
     * deleteMessage method.
     *
     * @exception IOException
     */
    public int deleteMessage(int messageNumber)
            throws IOException;

    /**
     * updateMailbox method.
     *
     * @exception IOException
     */
    public int updateMailbox() throws IOException;

    /**
     * retrieveNumberOfMessages method.
     *
     * @exception IOException
     */
    public int retrieveNumberOfMessages() throws IOException;

    /**
     * setMailPolling method.
     */
    public void setMailPolling(boolean polling);

    /**
     * getMailPolling method.
     */
    public boolean getMailPolling();


    /**
     * setMailPollingInterval method.
     */
    public void setMailPollingInterval(int interval);

    /**
     * getMailPollingInterval method.
     */
    public int getMailPollingInterval();


    /**
     * Retrieve the password
     */
    public String getPassword();

    /**
     * Set the password
     */
    public void setPassword(String password);
}
