/*
 * Bundles a user's property text and signature into one serializable object.
 */
import java.io.Serializable;

public class JMUserData implements Serializable {
	
	public StringBuffer props;
	public String signature;

	public JMUserData (StringBuffer p, String s)
	{
		props=p;
		signature=s;
	}
}
