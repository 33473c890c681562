/*
 * Stores each mail user's settings as plain text files under the working directory, behind remote
 * methods. Every method maps a username to workingDir/users/<first char>/<second char or
 * '0'>/<username>, then uses isUserDir to check that this path really is that named directory
 * before touching any file. saveHeaders also uses isWithin to check that the mailbox file stays
 * inside it. getUserProps creates the directory levels and copies the default properties for a new
 * user. The save methods create no directories, so they fail for a user whose directory does not
 * exist yet. Failures are logged through the broker.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * This class retrieves and saves mail server data from the data files on the
 * file system.
 */
public class PropertiesServerImpl extends UnicastRemoteObject
    implements PropertiesServer, Runnable {
    /**
     * Root of the server's data tree; holds the users and defaults directories.
     */
    String workingDir;    // working dir on the server
    char SEP = File.separatorChar;
    /**
     * Receives every log message written by this class.
     */
    JMBroker broker;

    /**
     * public constructor requires the working directory for the mail server.
     * @param dir the working directory for the mail server (root of the
     *   mailserver directory structure)
     */
    public PropertiesServerImpl(String dir, JMBroker jmBroker)
        throws Exception {
        broker = jmBroker;
        workingDir = dir;
    }

    /**
     * Returns true if path resolves to a location below basePath.
     */
    private boolean isWithin(String basePath, String path) {
        try {
            // The canonical form resolves '..' and symbolic links, so a path such as
            // base/x/../../y is compared by where it really ends.
            String base = new File(basePath).getCanonicalPath();
            // A trailing separator keeps sibling names from matching: with base /data/bob, the
            // path /data/bobby/a.mbx must not pass a plain prefix test.
            if (!base.endsWith(File.separator))
                base = base + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        }
        catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * Returns true if userDirPath resolves to the directory named username right
     * inside bucketDirPath, so a name with separators or ".." reaches no other
     * directory.
     */
    private boolean isUserDir(String bucketDirPath, String userDirPath, String username) {
        try {
            // A name containing a separator is refused outright; otherwise the canonical user path
            // must equal the canonical bucket plus exactly one component. Example: '..' gives
            // bucket users/./. and user path users/./../.., which resolve to different places, so
            // it is rejected.
            return username.indexOf(File.separatorChar) < 0
                && new File(userDirPath).getCanonicalPath().equals(new File(
                bucketDirPath).getCanonicalPath() + File.separator + username);
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Save mailbox properties to server.
     * @param user the username for the current user.
     * @param props the mailbox properties
     */
    public void saveProps(String user, String[]props)
        throws RemoteException {
        String username = user;
        String[] p = props;
        char[] source = username.toCharArray();
        // The username must be non-empty, since source[0] throws for an empty name. A one-letter
        // name uses '0' as its second bucket level, so 'a' maps to users/a/0/a and 'bob' maps to
        // users/b/o/bob.
        char firstChar = source[0];
        char secondChar;
        if (source.length > 1)
            secondChar = source[1];
        else
            secondChar = '0';
        String bucketDirPath = new StringBuffer(String.valueOf(workingDir)).append(SEP)
            .append("users").append(SEP).append(firstChar).append(SEP)
            .append(secondChar).toString();
        String userDirPath = new StringBuffer(bucketDirPath).append(SEP)
            .append(username).toString();
        // A rejected name is only logged; the call returns normally without writing anything.
        if (!isUserDir(bucketDirPath, userDirPath, username)) {
            broker.log(new StringBuffer("->PropServer:").append(username)
                   .append(":Invalid user name").toString());
            return;
        }

        // replace the properties file in the user's directory
        try {
            String filePath = new StringBuffer(userDirPath)
                .append(SEP).append("properties.txt").toString();
            File propFile = new File(filePath);
            // The old file is removed first; a failed delete, such as for a missing file, is
            // ignored, and FileOutputStream truncates any file that remains.
            propFile.delete();
            // Throws if the user directory does not exist, since none is created here; that case
            // reaches the catch below and becomes a RemoteException.
            PrintStream out = new PrintStream(new FileOutputStream(propFile));
            int numProps = p.length;
            // Each array element becomes one line; an empty array leaves an empty file.
            for (int x = 0; x < numProps; x++)
                 out.println(p[x]);
            out.close();
        }
        catch (Exception e) {
            broker.log(new StringBuffer("->PropServer:").append(username)
                   .append(":Error saving properties:").append(e.toString())
                   .toString());
            // The original exception is kept as the cause, so the client receives it.
            throw new RemoteException("Error saving properties", e);
        }
    }

    /**
     * Save mailbox properties and signature to server.
     * @param user the username for the current user.
     * @param props the mailbox properties
     * @param sigText the users signature
     */
    public void saveProps(String user, String[]props, String sigText)
        throws RemoteException {
        String sig = sigText;
        String username = user;
        String[] p = props;
        // Same bucket mapping and name check as the two-argument saveProps.
        char[] source = username.toCharArray();
        char firstChar = source[0];
        char secondChar;
        if (source.length > 1)
            secondChar = source[1];
        else
            secondChar = '0';
        String bucketDirPath = new StringBuffer(String.valueOf(workingDir)).append(SEP)
            .append("users").append(SEP).append(firstChar).append(SEP)
            .append(secondChar).toString();
        String userDirPath = new StringBuffer(bucketDirPath).append(SEP)
            .append(username).toString();
        if (!isUserDir(bucketDirPath, userDirPath, username)) {
            broker.log(new StringBuffer("->PropServer:").append(username)
                   .append(":Invalid user name").toString());
            return;
        }
        // Properties are written first; if that step throws, the signature file is left unchanged.
        try {
            String filePath = new StringBuffer(userDirPath)
                .append(SEP).append("properties.txt").toString();
            File propFile = new File(filePath);
            propFile.delete();
            PrintStream out = new PrintStream(new FileOutputStream(propFile));
            int numProps = p.length;
            for (int x = 0; x < numProps; x++)
                 out.println(p[x]);
            out.close();
        } catch (Exception e) {
            broker.log(new StringBuffer("->PropServer:").append(username)
                   .append(":Error saving properties:").append(e.toString())
                   .toString());
            throw new RemoteException("Error saving properties", e);
        }

        // replace the signature file
        try {
            String filePath = new StringBuffer(userDirPath)
                .append(SEP).append("signature.txt").toString();
            File sigFile = new File(filePath);
            sigFile.delete();
            PrintStream out = new PrintStream(new FileOutputStream(sigFile));
            // print adds no line separator, so the signature text is stored exactly as given.
            out.print(sig);
            out.close();
        }
        catch (Exception e) {
            broker.log(new StringBuffer("->PropServer:").append(username)
                   .append(":Error saving signature:").append(e.toString())
                   .toString());
            throw new RemoteException("Error saving signature", e);
        }
    }

    /**
     * Implements the Runnable interface; does nothing.
     */
    public void run() {}

    /**
     * Return mailbox properties and signature if it exists. A new user gets
     * a directory with the default properties.
     * @param username the username of the current user.
     * @return mail properties and users signature
     */
    public JMUserData getUserProps(String username) {
        char[] source = username.toCharArray();
        char firstChar = source[0];
        char secondChar;
        if (source.length > 1)
            secondChar = source[1];
        else
            secondChar = '0';
        // The two bucket levels are kept as separate paths so that each can be created in turn
        // below.
        String topBucketDirPath = new StringBuffer(String.valueOf(workingDir)).append(SEP)
            .append("users").append(SEP).append(firstChar).toString();
        String bucketDirPath = new StringBuffer(topBucketDirPath)
            .append(SEP).append(secondChar).toString();
        String userDirPath = new StringBuffer(bucketDirPath).append(SEP)
            .append(username).toString();
        // An invalid name yields empty properties and a null signature instead of an exception.
        if (!isUserDir(bucketDirPath, userDirPath, username)) {
            broker.log(new StringBuffer("->PropServer:").append(username)
                   .append(":Invalid user name").toString());
            return new JMUserData(new StringBuffer(), null);
        }
        File topBucketDir = new File(topBucketDirPath);
        // mkdir creates one level only, so the levels are made outermost first; each step needs
        // its parent, starting with the users directory, to exist already.
        if (!topBucketDir.exists())
            topBucketDir.mkdir();
        File bucketDir = new File(bucketDirPath);
        if (!bucketDir.exists())
            bucketDir.mkdir();
        File userDir = new File(userDirPath);
        // Only a new user gets the defaults; an existing directory is read as it is.
        if (!userDir.exists()) {
            PrintStream out = null;
            try {
                userDir.mkdir();
                File propsFile = new File(userDirPath, "properties.txt");
                out = new PrintStream(new FileOutputStream(
                                                      propsFile));
                String defaultPath = new StringBuffer(String.valueOf(workingDir)).append(SEP)
                    .append("defaults").append(SEP).append("properties.txt")
                    .toString();
                DataInputStream in = new DataInputStream(new FileInputStream(
                                                             defaultPath));
                String nextLine = in.readLine();
                while (nextLine != null) {
                    out.println(nextLine);
                    nextLine = in.readLine();
                }
                in.close();
                out.close();
            }
            catch (Exception e) {
                // Releases the output file handle before logging.
                if (out != null)
                    out.close();
                broker.log(new StringBuffer("->PropServer:").append(username)
                       .append(":Error creating user directory:")
                       .append(e.toString()).toString());
            }
        }
        File propsFile = new File(userDirPath, "properties.txt");
        StringBuffer props = new StringBuffer();
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(
                                                                  propsFile));
            String nextLine;
            while ((nextLine = in.readLine()) != null) {
                // Every line gets a '\n' terminator, whatever line endings the file had.
                props.append(new StringBuffer(nextLine).append("\n").toString());
            }
            in.close();
        }
        catch (Exception e) {
            broker.log(new StringBuffer("->PropServer:").append(username)
                   .append(":Error getting properties:").append(e.toString())
                   .toString());
        }
        String signature;
        File sigFile = new File(userDirPath, "signature.txt");
        try {
            // A missing signature file has length 0 and then fails to open, so the catch sets the
            // signature to null; an existing empty file gives an empty string.
            int numBytes = (int) sigFile.length();
            byte buffer[] = new byte[numBytes];
            DataInputStream in = new DataInputStream(new FileInputStream(
                                                         sigFile));
            in.readFully(buffer);
            in.close();
            // Bytes are decoded with the platform default charset.
            signature = new String(buffer);
        }
        catch( Exception e) {
            signature = null;
        }
        return new JMUserData(props, signature);
    }

    /**
     * Save the message headers of a mailbox to the user's .mbx file.
     */
    public void saveHeaders(String username, String[]headers,
                            String mailboxName) throws RemoteException {
        char[] source = username.toCharArray();
        char firstChar = source[0];
        char secondChar;
        if (source.length > 1)
            secondChar = source[1];
        else
            secondChar = '0';
        String bucketDirPath = new StringBuffer(String.valueOf(workingDir)).append(SEP)
            .append("users").append(SEP).append(firstChar).append(SEP)
            .append(secondChar).toString();
        String userDirPath = new StringBuffer(bucketDirPath).append(SEP)
            .append(username).toString();

        try {
            // mailboxName comes from the caller, so the file path is checked too: for user bob
            // with mailboxName '../x', the path users/b/o/bob/../x.mbx resolves to users/b/o/x.mbx
            // and fails isWithin.
            String filePath = new StringBuffer(userDirPath).append(SEP)
                .append(mailboxName).append(".mbx").toString();
            if (!isUserDir(bucketDirPath, userDirPath, username)
                || !isWithin(userDirPath, filePath)) {
                broker.log(new StringBuffer("->PropServer:").append(username)
                       .append(":Invalid user or mailbox name").toString());
                // This return sits inside the try, so a rejected name is logged and the call ends
                // normally.
                return;
            }
            File mboxFile = new File(filePath);
            mboxFile.delete();
            PrintStream out = new PrintStream(new FileOutputStream(mboxFile));
            int numHeaders = headers.length;
            // Each header is written as one line.
            for (int x = 0; x < numHeaders; x++)
                 out.println(headers[x]);
            out.close();
        }
        catch (Exception e) {
            broker.log(new StringBuffer("->PropServer:").append(username)
                   .append(":Error saving mailbox data:").append(e.toString())
                   .toString());
            throw new RemoteException("Error saving mailbox data", e);
        }
    }
}
