/*
 * A ServerSocket whose accept hands back FixSocket instances rather than plain Sockets. Any
 * RuntimeException raised while accepting is rethrown as an IOException carrying the original
 * message.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class FixServerSocket extends ServerSocket
{
	public FixServerSocket(int port) throws IOException
	{
		super(port);
	}

	public FixServerSocket(int port, int backlog) throws IOException
	{

		super(port, backlog);
	}

	public FixServerSocket(int port, int backlog, InetAddress bindAddr)
			throws IOException
	{
		super(port, backlog, bindAddr);
	}

	public Socket accept() throws IOException
	{
		try
		{
			Socket s = new FixSocket();
			// Connects the unconnected FixSocket to the next pending client and blocks until one
			// arrives.
			implAccept(s);

			return s;
		} catch (RuntimeException e)
		{
			String strError = "### RuntimeException caught, and thrown from FixServerSocket: " + e.getMessage();
			IOException ioe = new IOException(strError);
			throw ioe;
		}
	}

}
