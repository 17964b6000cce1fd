package QuabeTix;

/**
 * One message header: a name and its (unfolded) value. Names compare without regard to case.
 */
public class HeaderField extends BaseRecord2
{
	private String name = "";
	private String value = "";

	public HeaderField()
	{
	}

	public HeaderField(String name, String value)
	{
		this.name = name == null ? "" : name;
		this.value = value == null ? "" : value;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name == null ? "" : name;
	}

	public String getValue()
	{
		return this.value;
	}

	public void setValue(String value)
	{
		this.value = value == null ? "" : value;
	}

	/** A folded continuation line joins the value after a space. */
	public void appendValue(String more)
	{
		this.value = this.value + " " + more;
	}

	public boolean matchesName(String name)
	{
		return this.name.equalsIgnoreCase(name);
	}

	public boolean hasName(String name)
	{
		return matchesName(name);
	}

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			return new HeaderField(this.name, this.value);
		}
	}
}
