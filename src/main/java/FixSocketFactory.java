/*
 * An RMI socket factory that opens FixSocket for outgoing connections and FixServerSocket for
 * listening ports.
 */
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

public class FixSocketFactory extends RMISocketFactory
{
	public Socket createSocket(String host, int port) throws IOException
	{
		return new FixSocket(host, port);
	}

	public ServerSocket createServerSocket(int port) throws IOException
	{
		return new FixServerSocket(port);
	}

	/**
	 * Every FixSocketFactory is equal to every other one and shares hash code 1, which keeps
	 * equals and hashCode consistent.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof FixSocketFactory)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public int hashCode()
	{
		return 1;
	}
}
