// Created from: PropertiesServerImpl
/**
 * RMI skeleton that dispatches remote calls to PropertiesServerImpl.
 */
public final class PropertiesServerImpl_Skel implements java.rmi.server.Skeleton {
    /**
     * Table of remote methods. The array index is the opnum that dispatch switches on: 0 is
     * getUserProps, 1 the two-argument saveProps and 2 the three-argument saveProps, so the order
     * must match the client side.
     */
    private static java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("JMUserData getUserProps(java.lang.String)"),
	new java.rmi.server.Operation("void saveProps(java.lang.String, java.lang.String[])"),
	new java.rmi.server.Operation("void saveProps(java.lang.String, java.lang.String[], java.lang.String)")
    };
        
    /**
     * Must equal the hash the client stub sends; any other value is refused before a method is
     * called.
     */
    private static final long interfaceHash = -4090380515121132621L;
        
    public java.rmi.server.Operation[] getOperations() {
	return operations;
    }
        
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash)
	throws java.rmi.RemoteException, java.lang.Exception {
	if (hash != interfaceHash)
	    throw new java.rmi.server.SkeletonMismatchException("Hash mismatch");
                
	// The RMI runtime passes the exported object; the cast throws for any other type.
	PropertiesServerImpl server = (PropertiesServerImpl) obj;
                
	switch (opnum) {
	case 0: { // getUserProps()
            
	    java.lang.String $param_String_1;
            
	    try {
		// Arguments are read in declaration order, matching the order in which the stub wrote
		// them.
		java.io.ObjectInput in = call.getInputStream();
		$param_String_1 = (java.lang.String) in.readObject();
	    } catch (java.io.IOException ex) {
		throw new java.rmi.UnmarshalException("Error unmarshaling arguments", ex);
	    } finally {
		// The input stream is released before the server method runs, and also when reading fails.
		call.releaseInputStream();
	    }
                        
	    JMUserData $result = server.getUserProps($param_String_1);
	    try {
		// getResultStream(true) marks a normal return, and the result object follows it.
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (java.io.IOException ex) {
		throw new java.rmi.MarshalException("Error marshaling return", ex);
	    }
	    break;
	}
                
	case 1: { // saveProps()
            
	    java.lang.String $param_String_1;
	    java.lang.String[] $param_arrayOfString_2;
            
	    try {
		java.io.ObjectInput in = call.getInputStream();
		$param_String_1 = (java.lang.String) in.readObject();
		$param_arrayOfString_2 = (java.lang.String[]) in.readObject();
	    } catch (java.io.IOException ex) {
		throw new java.rmi.UnmarshalException("Error unmarshaling arguments", ex);
	    } finally {
		call.releaseInputStream();
	    }
                        
	    // An exception thrown here leaves dispatch before any result stream is opened.
	    server.saveProps($param_String_1, $param_arrayOfString_2);
	    try {
		// Void methods still open the result stream, which signals a normal return with no value.
		call.getResultStream(true);
	    } catch (java.io.IOException ex) {
		throw new java.rmi.MarshalException("Error marshaling return", ex);
	    }
	    break;
	}
                
	case 2: { // saveProps()
            
	    java.lang.String $param_String_1;
	    java.lang.String[] $param_arrayOfString_2;
	    java.lang.String $param_String_3;
            
	    try {
		java.io.ObjectInput in = call.getInputStream();
		$param_String_1 = (java.lang.String) in.readObject();
		$param_arrayOfString_2 = (java.lang.String[]) in.readObject();
		$param_String_3 = (java.lang.String) in.readObject();
	    } catch (java.io.IOException ex) {
		throw new java.rmi.UnmarshalException("Error unmarshaling arguments", ex);
	    } finally {
		call.releaseInputStream();
	    }
                        
	    server.saveProps($param_String_1, $param_arrayOfString_2, $param_String_3);
	    try {
		call.getResultStream(true);
	    } catch (java.io.IOException ex) {
		throw new java.rmi.MarshalException("Error marshaling return", ex);
	    }
	    break;
	}
                
	default:
	    // Any opnum outside 0 to 2 is refused.
	    throw new java.rmi.RemoteException("Method number out of range");
	}
    }
        
}
