import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;


// This class implements the Address Server

// Currently this interface will provide a simplistic address book service



public class  AddressServer
			extends UnicastRemoteObject
			implements AddressBookServer, Runnable
{
	// Address book root directory
	String workingDir;

	// Define the separator character
	// for the environment
	char SEP = File.separatorChar;

	JMBroker broker;

	/**
	 * w is the root holding the users directory; b receives the log lines for failed calls.
	 */
	public AddressServer(String w, JMBroker b) throws Exception
	{
		workingDir = w;
		broker = b;
	}

	// Add a person (firstName, lastName, address) to the address book for a user
	// (Remote Calls)
	//-------------------------------------------------------------
	public synchronized void add(String user,
					String firstName,
					String lastName,
					String address)
			throws RemoteException
	{
		// Find the path of the addressbook

		String username = user;

		// An empty user name throws here, before the try, so it is neither logged nor wrapped in
		// RemoteException.
		char[] source = username.toCharArray();
		char firstChar = source[0];
		char secondChar;
		if (source.length > 1)
			secondChar = source[1];
		else
			secondChar = '0';
		// Example: user "bob" maps to workingDir/users/b/o/bob, and a one-letter user "x" maps to
		// users/x/0/x.
		String bucketDirPath = workingDir + SEP + "users" +
							   SEP + firstChar + SEP + secondChar;
		String userDirPath = bucketDirPath + SEP + username;
		String toInsert = firstName + "\t" + lastName + "\t" + address;
		try
		{
			// Checked before any file is opened; the paths built above are only strings until now.
			checkUserName(username);

			File addressFile = new File(userDirPath + SEP + "addresses.txt");
			// A missing address file ends in RemoteException; add never creates a new book.
			DataInputStream in = new DataInputStream(new FileInputStream(addressFile));
			Vector addresses = new Vector();
			String nextLine;
			int position = 0;

			// Read each line into a vector
			try
			{
				while ((nextLine = in.readLine()) != null)
				{
					// position counts the lines sorting at or before the new record. A sorted book
					// therefore stays sorted, and the record goes after any equal lines.
					if (nextLine.compareTo(toInsert) <= 0)
					{
						position++;
					}
					addresses.addElement(nextLine);
				}
			} finally
			{
				in.close();
			}

			// insert the record
			addresses.insertElementAt(toInsert, position);

			// Shoot the existing file
			addressFile.delete();

			// Write all the addresses back out to the file
			PrintStream out = new PrintStream(new FileOutputStream(addressFile));
			int numAddresses = addresses.size();
			for (int x = 0; x < numAddresses; x++)
			{
				out.println((String) (addresses.elementAt(x)));
			}

			// PrintStream reports no write errors, so a failed write does not reach the catch
			// below.
			out.close();

			return;
		} catch (Exception e)
		{
			broker.log("->AddressServer:" + username + ":" + "Error adding address:" + e.toString());
			throw new RemoteException("Error adding address", e);
		}
	}


	// Remove a record (firstName, lastName, address)
	// from the addressbook for a user
	// (Remote Call)
	//-------------------------------------------------------------
	public synchronized void remove(String user, String firstName, String lastName, String address) throws RemoteException
	{
		String username = user;

		// Find the path of the address Book
		char[] source = username.toCharArray();
		char firstChar = source[0];
		char secondChar;
		if (source.length > 1)
			secondChar = source[1];
		else
			secondChar = '0';
		String bucketDirPath = workingDir + SEP + "users" +
							   SEP + firstChar + SEP + secondChar;
		String userDirPath = bucketDirPath + SEP + username;

		// The record to be deleted
		String toDelete = firstName + "\t" + lastName + "\t" + address;
		try
		{
			checkUserName(username);

			File addressFile = new File(userDirPath + SEP + "addresses.txt");
			DataInputStream in = new DataInputStream(new FileInputStream(addressFile));
			Vector addresses = new Vector();
			String nextLine;

			// Read each line into a vector
			try
			{
				while ((nextLine = in.readLine()) != null)
				{
					addresses.addElement(nextLine);
				}
			} finally
			{
				in.close();
			}

			// delete the record
			addresses.removeElement(toDelete);

			// Shoot the existing file
			addressFile.delete();

			// Write all the addresses back out to the file
			PrintStream out = new PrintStream(new FileOutputStream(addressFile));
			// removeElement dropped only the first line equal to toDelete. With no match the file
			// is rewritten unchanged.
			int numAddresses = addresses.size();
			for (int x = 0; x < numAddresses; x++)
			{
				out.println((String) (addresses.elementAt(x)));
			}

			out.close();

			return;
		} catch (Exception e)
		{
			broker.log("->AddressServer:" + username + ":" + "Error removing address:" + e.toString());
			throw new RemoteException("Error removing address", e);
		}
	}

	// Get all the records from the addressbook for a user
	// Maybe not the best interface
	// (Remote Call)
	//-------------------------------------------------------------
	public String[] getAddresses(String user) throws RemoteException
	{
		// Find the path of the address Book

		String username = user;

		char[] source = username.toCharArray();
		char firstChar = source[0];
		char secondChar;
		if (source.length > 1)
			secondChar = source[1];
		else
			secondChar = '0';
		String bucketDirPath = workingDir + SEP + "users" +
							   SEP + firstChar + SEP + secondChar;
		String userDirPath = bucketDirPath + SEP + username;
		Vector addresses = new Vector();
		try
		{
			checkUserName(username);

			File addressFile = new File(userDirPath + SEP + "addresses.txt");
			DataInputStream in = new DataInputStream(new FileInputStream(addressFile));

			String nextLine;
			// Read each line into a vector
			try
			{
				while ((nextLine = in.readLine()) != null)
				{
					addresses.addElement(nextLine);
				}
			} finally
			{
				in.close();
			}
		} catch (Exception e)
		{
			// Errors are only logged; the caller gets whatever lines were read, possibly none.
			broker.log("->AddressServer:" + username + ":" + "Error opening address book:" + e.toString());

		}

		// Dump to a string array

		int numAddresses = addresses.size();
		String returnVal[] = new String[numAddresses];
		for (int x = 0; x < numAddresses; x++)
		{
			returnVal[x] = (String) (addresses.elementAt(x));
		}

		return returnVal;
	}

	public void run()
	{
	}

	// A user name has to be a single entry inside its bucket directory
	private static void checkUserName(String username) throws IOException
	{
		// A name containing a separator fails because getName keeps only its last part, e.g. "a/b"
		// gives "b". "." and ".." pass getName unchanged, so they are rejected explicitly.
		if (username.equals(".") || username.equals("..")
				|| !new File(username).getName().equals(username))
		{
			throw new IOException("Invalid user name: " + username);
		}
	}
}
