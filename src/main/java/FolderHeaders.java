import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class FolderHeaders
{
	// The path of the folder
	// currently uses paths of the sort: archive or
	// archive/test

	String folderPath;

	/**
	 * Each line holds seven tab-separated fields: number, status, from, subject, size, date, uidl.
	 * Null until loadHeaders or setHeaders runs.
	 */
	String[] headers;

	// name of the headers file
	// for the folder represented by folderPath
	String fileName;

	static String BOUND = "\t";

	// Path separator for the environment
	static char SEP = File.separatorChar;

	File userdir;

	public FolderHeaders(String path, File dir)
	{
		folderPath = path;
		userdir = dir;
		fileName = parsePath();
	}

	private String parsePath()
	{
		// Translate path names, so that they
		// can be used directly as filenames
		char[] str = folderPath.toCharArray();
		for (int x = 0; x < str.length; x++)
		{
			if (str[x] == '/')
			{
				str[x] = '-';
			}
		}

		// Example: folder "archive/test" becomes userdir/archive-test.mbx, so a folder named
		// "archive-test" would share that file.
		return userdir.toString() + SEP + new String(str) + ".mbx";
	}

	public int getNumber()
	{
		return headers.length;
	}

	public void setHeaders(String[] headerList)
	{
		headers = headerList;
	}

	// Gets a list of all the headers
	// that's in this folder
	public String[] getHeaders()
	{
		return headers;
	}

	// Get a single header
	public String getHeader(int mnum)
	{
		// Message numbers are 1-based.
		return headers[mnum - 1];
	}

	public String getPath()
	{
		return folderPath;
	}

	public void setPath(String newPath)
	{
		folderPath = newPath;
		fileName = parsePath();
	}

	public String getFileName()
	{
		return fileName;
	}

	public int getLastNumber()
	{
		return headers.length;
	}

	public String getLastUidl()
	{
		if ((headers != null) && (headers.length > 0))
		{
			String lastHeader = headers[headers.length - 1];
			// The uidl is the text after the last tab; a line without a tab is returned whole.
			int lastBound = lastHeader.lastIndexOf(BOUND);
			String lastUidl = lastHeader.substring(lastBound + BOUND.length());
			return lastUidl;
		}

		return null;
	}

	// Loads a set of headers on the disk into the
	// this.headers
	// Returns -1 if not successfully loaded
	// 0 otherwise. If the mbox file is not found
	// then a set of zero-length headers are created
	public int loadHeaders()
	{
		DataInputStream in = null;
		try
		{
			File headerFile = new File(fileName);
			in = new DataInputStream(new FileInputStream(headerFile));
			Vector headerVec = new Vector();
			String nextLine;
			while ((nextLine = in.readLine()) != null)
			{
				headerVec.addElement(nextLine);
			}

			in.close();

			int numHeaders = headerVec.size();
			headers = new String[numHeaders];
			for (int x = 0; x < numHeaders; x++)
			{
				headers[x] = (String) (headerVec.elementAt(x));
			}

			return 0;
		} catch (Exception e)
		{
			try
			{
				if (in != null) in.close();
			} catch (Exception e2) {}
			// On any failure, including a missing file, headers is left empty and -1 is returned.
			headers = new String[0];
			return -1;
		}
	}

	public String getStatus(int msgNum)
	{
		String headerLine = headers[msgNum - 1];
		// StringTokenizer merges adjacent tabs, so an empty field shifts the rest; too few fields
		// throw NoSuchElementException.
		StringTokenizer parser = new StringTokenizer(headerLine, BOUND);
		parser.nextToken();
		String status = parser.nextToken();
		return status;
	}

	public void setStatus(int msgNum, String newStatus)
	{
		String headerLine = headers[msgNum - 1];
																		StringTokenizer parser = new StringTokenizer(headerLine, BOUND);
																		String mnum = parser.nextToken();
																		String status = parser.nextToken();
																		String from = parser.nextToken();
																		String subject = parser.nextToken();
																		String size = parser.nextToken();
																		String date = parser.nextToken();
																		String uidl = parser.nextToken();
		status = newStatus;

		StringBuffer nextHeader = new StringBuffer();
		nextHeader.append(mnum);
		nextHeader.append(BOUND);
		nextHeader.append(status);
		nextHeader.append(BOUND);
		nextHeader.append(from);
		nextHeader.append(BOUND);
		nextHeader.append(subject);
		nextHeader.append(BOUND);
		nextHeader.append(size);
		nextHeader.append(BOUND);
		nextHeader.append(date);
		nextHeader.append(BOUND);
		nextHeader.append(uidl);

		headers[msgNum - 1] = nextHeader.toString();

		return;
	}


	// Parses the date field of the header line
	// by hand to get a date
	public Date getDate(int msgNum)
	{

		String headerLine = headers[msgNum - 1];
		StringTokenizer parser = new StringTokenizer(headerLine, BOUND);
		parser.nextToken();
		parser.nextToken();
		parser.nextToken();
		parser.nextToken();
		parser.nextToken();
		String date = parser.nextToken();

		Date msgDate = new Date();
		StringTokenizer dateParser = new StringTokenizer(date, "/");
		String msgMonth = dateParser.nextToken();
		String msgDay = dateParser.nextToken();
		String tempYear = dateParser.nextToken();
		// Only the first two characters of the third part are the year: "99" gives 1999 and "05"
		// gives 2005, since setYear counts from 1900. The time of day stays that of now.
		String msgYear = tempYear.substring(0, 2);

		if (msgMonth.startsWith(" "))
		{
			msgMonth = msgMonth.substring(1);
		}
		if (msgDay.startsWith(" "))
		{
			msgDay = msgDay.substring(1);
		}

		// The text month is 1-based and Date months are 0-based, so "3" becomes 2.
		int msgMonthInt = new Integer(msgMonth).intValue() - 1;
		int msgDayInt = new Integer(msgDay).intValue();
		int msgYearInt = new Integer(msgYear).intValue();

		msgDate.setMonth(msgMonthInt);
		msgDate.setDate(msgDayInt);
		msgDate.setYear(msgYearInt < 50 ? msgYearInt + 100 : msgYearInt);

		return msgDate;
	}

	// Writes out a set of headers
	// defined in this.headers to the disk
	// defined by fileName
	// Returns -1, if file isn't saved properly,
	// 0 otherwise
	public int saveHeaders()
	{
		try
		{
			File mboxFile = new File(fileName);
			// Only a failure opening the file gives -1; PrintStream hides write errors.
			mboxFile.delete();
			PrintStream out = new PrintStream(new FileOutputStream(mboxFile));
			int numHeaders = headers.length;
			for (int x = 0; x < numHeaders; x++)
			{
				// skip empty entries
				if (headers[x] != null)
				{
					out.println(headers[x]);
				}
			}

			out.close();
			return 0;
		} catch (Exception e)
		{
			return -1;
		}
	}

	// Removes a header from the list of headers
	// and refixes the numbering
	public void removeHeader(int msgNum)
	{
		// msgNum is 1-based. Every later header is renumbered to close the gap.
		int msgIndex = msgNum - 1;   // index of the header to delete

		// Create a new list of headers = old list - 1.
		int numOld = headers.length;
		int numNew = numOld - 1;
		String[] newHeaders = new String[numNew];

		// write everything before bad
		int x;
		for (x = 0; x < msgIndex; x++)
		{
			newHeaders[x] = headers[x];
		}

		// start copying right after x
		for (int indexNew = x; indexNew < numNew; indexNew++)
		{
			// Find boundaries in old header
			String headerLine = headers[indexNew + 1];
			// Everything after the first tab is kept; only the number field is replaced.
			int boundary = headerLine.indexOf(BOUND);

			// Need to correct the number in the old
			// numbering
			// ugly ugly ugly ugly ugly
			int newNum = indexNew + 1;
			String iStr = new Integer(newNum).toString();
			String mnum;
			// Numbers are right-aligned to width three: 7 gives "  7" and 42 gives " 42". From
			// 1000 on they grow wider.
			if (newNum < 10)
			{
				mnum = "  " + iStr;
			} else if (newNum < 100)
			{
				mnum = " " + iStr;
			} else
			{
				mnum = iStr;
			}

			// Write to new header
			// in new format
			String newHeaderLine = mnum + BOUND + headerLine.substring(boundary + BOUND.length());
			newHeaders[indexNew] = newHeaderLine;


		}

		headers = newHeaders;
	}

	public void appendHeader(String header)
	{
		int numOld = headers.length;
		int numNew = numOld + 1;
		String[] newHeaders = new String[numNew];
		int x;
		for (x = 0; x < numOld; x++)
		{
			newHeaders[x] = headers[x];
		}

		// The header is stored as given, so the caller supplies its number.
		newHeaders[x] = header;
		headers = newHeaders;
	}

	// Occasionally, rather than QUITTING we might want to just trim off
	// messages that were marked deleted.
	// This doesn't actually remove the file from the disk, just
	// the header info for them
	public void removeDeleted()
	{
		// Go through the rows find the ones that are deleted
		Vector newHeadersVec = new Vector();
		int numOld = headers.length;

		for (int x = 0; x < numOld; x++)
		{

			// Only the exact status "Deleted" is dropped. Other headers keep their order and are
			// then renumbered from 1.
			String nextStatus = getStatus(x + 1);
			// ignore messages that are marked deleted
			// => They aren't copied to the new list
			if (nextStatus.equals("Deleted") == false)
			{
				newHeadersVec.addElement(headers[x]);
			}
		}

		// Copy the new headers into an array
		// and set it
		int numHeaders = newHeadersVec.size();

		headers = new String[numHeaders];
		for (int x = 0; x < numHeaders; x++)
		{
			headers[x] = (String) (newHeadersVec.elementAt(x));
		}

		// Need to change the numbering on the
		// new headers.
		for (int indexNum = 0; indexNum < numHeaders; indexNum++)
		{
			// Find boundaries in old header
			String headerLine = headers[indexNum];
			int boundary = headerLine.indexOf(BOUND);

			// Need to correct the number in the old
			// numbering
			// ugly ugly ugly ugly ugly
			int newNum = indexNum + 1;
			String iStr = new Integer(newNum).toString();
			String mnum;
			if (newNum < 10)
			{
				mnum = "  " + iStr;
			} else if (newNum < 100)
			{
				mnum = " " + iStr;
			} else
			{
				mnum = iStr;
			}

			// Write to new header
			// in new format
			String newHeaderLine = mnum + BOUND + headerLine.substring(boundary + BOUND.length());
			headers[indexNum] = newHeaderLine;
		}

	}


	public void rename(String newPath)
	{
		// folderPath is set first so parsePath below builds the new name. The old file is deleted
		// before the new one is written, and the result of saveHeaders is ignored.
		folderPath = newPath;
		// Delete the old file on the hard disk
		File headerFile = new File(fileName);
		if (headerFile.exists() == true)
		{
			headerFile.delete();
		}

		// Change the filename
		fileName = parsePath();
		// Save the new headers on the disk
		saveHeaders();
	}


	// Removes the folder
	// from the file system.
	public void deleteFile()
	{
		// Delete the old file on the hard disk
		File headerFile = new File(fileName);
		if (headerFile.exists() == true)
		{
			headerFile.delete();
		}
	}


}
