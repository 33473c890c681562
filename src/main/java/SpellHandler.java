/*
 * Serves one spell-checking client per thread over a socket. The constructor opens the data
 * streams and starts the thread itself. run then reads single-byte command codes until ':' ends
 * the session. '!' adds a word to the shared SpellIndex. '|' checks a word and, when search
 * returns false, replies with its position, up to ten suggestions and a ':' end marker. '@'
 * replies with -1. All handlers share one SpellIndex, guarded by its monitor and its locked flag
 * with wait and notify.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

class SpellHandler extends Thread
{
	protected Socket client;
	protected DataInputStream in;
	protected DataOutputStream out;

	Socket incoming;
	SpellIndex si;

	String suggestions[];

	public SpellHandler(Socket clientSocket, SpellIndex si)
	{
	  client = clientSocket;
	  this.si = si;
	  suggestions = new String[10];

	  try
	  {
	     in =  new DataInputStream(client.getInputStream());
	     out = new DataOutputStream(client.getOutputStream());
       }
	   catch (IOException e)
	   {
	      try {client.close();}
	      catch (IOException e2){System.err.println("Exception while getting socket streams: " + e);}
	      // If the streams cannot be opened, the socket is closed and the thread is never started.
	      return;
	    }

	   this.start();
    }

  public void run()
  {
    String str = "";
	char curchar = ' ', lastchar = ' ';

	try
	{

   	  boolean done = false;
	  while (!done)
	  {

		curchar = (char)in.readByte();

		switch(curchar)
		{

		case ':' : //Finished Session

			done = true;

		break; //End of 'case ':''

		case '!' ://Learn a word

			str = in.readUTF();

			synchronized(si)
			{
			   try
			   {
				   // Waits once while locked is set; notify wakes one waiter when the holder
				   // clears it.
				   if(si.locked) si.wait();
				}
				catch(InterruptedException ie){System.out.println(ie);}

			   si.locked = true;

			   si.add(str, j_util.soundex(str), si.root);
			   System.out.println("Learned Word: " + str);

			   si.locked = false;
			   si.notify();
			}


		break; //End of 'case !'

		case '|' ://String to be spelled

			str = in.readUTF();
			int wordPos = in.readInt();


			// Clears all ten slots so that suggestions from the previous word do not reach this
			// reply.
			for (int i = 10; i>0; i--) suggestions[i-1] = null;

			// Words are checked in upper case. A true result sends no reply; only a false result
			// writes the position and suggestions.
			if (!(search(j_util.soundex(str.toUpperCase()), str.toUpperCase(), suggestions)))
			{

				out.writeInt(wordPos);
				for(int i = 0; i < suggestions.length && suggestions[i] != null; i++)
					out.writeUTF(suggestions[i]);

				out.writeUTF(":");
				out.flush();

			}

		break; //End of 'case '|''

		case '@' : //Reply with -1

			out.writeInt(-1);
			out.flush();

		break; //End of 'case '@''

	    }//End of switch(curchar)

      }//End of while (!done)

    } //End of try
	catch (Exception e)
	{
      System.out.println("Exception in Thread: " + e);
      }
	finally
	{
		// The socket is closed however the loop ends, including at end of stream or on a read
		// error.
		try {client.close();}
		catch (Exception ex){System.out.println(ex);}
	}
  }

  //Waits for the index lock, searches, then releases the lock
  public boolean search(String soundex, String original, String suggestions[]) throws IOException
  {
  	boolean result = false;

	 synchronized(si)
	 {
	 	try
	 	 {
		  if (si.locked) si.wait();
		 }

		catch(InterruptedException ie) {System.out.println(ie);}
		si.locked = true;

		try {result = si.search(soundex, original, suggestions);}
		catch (IOException e) {System.out.println("Error in Thread (search method): " + e); throw e;}
		finally {
		// The lock is released in finally so that a failed search does not leave other handlers
		// waiting.
		si.locked = false;
		si.notify();
		}
	 }

    return result;
  }

}
