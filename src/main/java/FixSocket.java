/*
 * A Socket subclass whose two constructors only pass through to Socket, adding no behavior.
 */
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class FixSocket extends Socket
{
	public FixSocket()
	{
		super();
	}

	public FixSocket(String host, int port) throws UnknownHostException, IOException
	{
		super(host, port);
	}

}
