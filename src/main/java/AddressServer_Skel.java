/*
 * Handles incoming remote calls for an AddressServer by routing each call's operation number to
 * add, getAddresses or remove. A call is rejected before any argument is read if its interface
 * hash differs. Each case reads the String arguments in parameter order, releases the input
 * stream, invokes the server method, and then opens the result stream, writing the array only for
 * getAddresses.
 */
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class AddressServer_Skel implements Skeleton
{
	/**
	 * The position of each entry is the opnum that dispatch switches on: 0 is add, 1 is
	 * getAddresses, 2 is remove, so reordering this table breaks routing.
	 */
	private static Operation[] operations = {
			new Operation("void add(java.lang.String, java.lang.String, java.lang.String, java.lang.String)"),
			new Operation("java.lang.String getAddresses(java.lang.String)[]"),
			new Operation("void remove(java.lang.String, java.lang.String, java.lang.String, java.lang.String)")};

	private final static long interfaceHash = 4356316244344889932L;

	public Operation[] getOperations()
	{
		return operations;
	}

	public void dispatch(Remote obj, RemoteCall call, int opnum, long hash) throws RemoteException, Exception
	{
		if (hash != interfaceHash)
			throw new SkeletonMismatchException("Hash mismatch");
		// The cast assumes the exported object is an AddressServer; any other object fails here
		// with a ClassCastException.
		AddressServer server = (AddressServer) obj;
		switch (opnum)
		{
			case 0:
			{
				String arg1;
				String arg2;
				String arg3;
				String arg4;
				try
				{
					ObjectInput in = call.getInputStream();
					arg1 = (String) in.readObject();
					arg2 = (String) in.readObject();
					arg3 = (String) in.readObject();
					arg4 = (String) in.readObject();
				} catch (java.io.IOException e)
				{
					throw new UnmarshalException("Error unmarshaling arguments", e);
				} finally
				{
					// Released in finally so the input side is freed even when reading fails, and
					// always before the result stream is requested.
					call.releaseInputStream();
				}
				// A RemoteException thrown by add leaves dispatch here, before any result stream
				// is opened.
				server.add(arg1, arg2, arg3, arg4);
				// No return value, just open the result stream
				try
				{
					// Passing true marks the call as a normal return even though no value follows.
					call.getResultStream(true);
				} catch (java.io.IOException e)
				{
					throw new MarshalException("Error marshaling return", e);
				}
				break;
			}

			case 1:
			{
				String arg1;
				try
				{
					ObjectInput in = call.getInputStream();
					arg1 = (String) in.readObject();
				} catch (java.io.IOException e)
				{
					throw new UnmarshalException("Error unmarshaling arguments", e);
				} finally
				{
					call.releaseInputStream();
				}
				String returnVal[];
				returnVal = server.getAddresses(arg1);
				// Handle return values here
				try
				{
					ObjectOutput out = call.getResultStream(true);
					out.writeObject(returnVal);
				} catch (java.io.IOException e)
				{
					throw new MarshalException("Error marshaling return", e);
				}
				break;
			}


			case 2:
			{
				String arg1;
				String arg2;
				String arg3;
				String arg4;
				try
				{
					ObjectInput in = call.getInputStream();
					arg1 = (String) in.readObject();
					arg2 = (String) in.readObject();
					arg3 = (String) in.readObject();
					arg4 = (String) in.readObject();
				} catch (java.io.IOException e)
				{
					throw new UnmarshalException("Error unmarshaling arguments", e);
				} finally
				{
					call.releaseInputStream();
				}
				server.remove(arg1, arg2, arg3, arg4);
				// No return value, just open the result stream
				try
				{
					call.getResultStream(true);
				} catch (java.io.IOException e)
				{
					throw new MarshalException("Error marshaling return", e);
				}
				break;
			}


			// Any opnum outside 0 to 2 ends the call with an error.
			default:
				throw new RemoteException("Method number out of range");
		}
	}
}
