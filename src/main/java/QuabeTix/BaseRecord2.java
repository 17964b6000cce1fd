package QuabeTix;

/**
 * Base of the library's value records (certificates, attachments, XML nodes, proxy settings):
 * a shallow-cloneable object.
 */
public class BaseRecord2 implements Cloneable
{
	static final byte[] EMPTY_BYTES = ProviderSettings.EMPTY_BYTES;

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/** A record with no charset of its own has none. */
	public String getCharset()
	{
		return null;
	}
}
