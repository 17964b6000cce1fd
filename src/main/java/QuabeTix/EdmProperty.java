/*
 * Stores a named property value together with its type, attribute text and XPath, and keeps an
 * isNull flag tied to the value. getTypeCategory sorts the type string into numeric, boolean or
 * other.
 */
package QuabeTix;

public class EdmProperty extends BaseRecord implements Cloneable
{
	private String attributes;

	private String name;

	private String value;

	private String xPath;

	private boolean isNull;

	private String type;

	public EdmProperty()
	{

	}

	public EdmProperty(String name,String value)
	{
		setName(name);

		setValue(value);

	}

	public EdmProperty(String name,String value,String type)
	{
		setName(name);

		setValue(value);

		setType(type);

	}

	public String getAttributes()
	{
		return attributes;
	}

	public void setAttributes(String attributes)
	{
		this.attributes = attributes;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;

		// A null or empty value marks the property null, so setting "" and calling setNull(true)
		// end in the same state.
		this.isNull = TextUtils.isNullOrEmpty(value);
	}

	public String getXPath()
	{
		return xPath;
	}

	void setXPath(String xPath)
	{
		this.xPath = xPath;
	}

	public boolean isNull()
	{
		return isNull;
	}

	public void setNull(boolean isNull)
	{
		this.isNull = isNull;

		// Setting null stores an empty string, not a null reference; setNull(false) leaves the
		// value unchanged.
		if(isNull) value = "";
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public int getTypeCategory()
	{
		if(!StringUtil.isNullOrEmpty(type))
		{
			// get the type so we can perform the appropriate comparison

			String tmpStr = type;

			// Uses substring matching, so "Edm.Int32" or "Edm.Int64" give 3 and "Edm.Boolean"
			// gives 4; a null, empty or other type falls through to 2.
			if(tmpStr.indexOf("Edm.Double") >= 0 || tmpStr.indexOf("Edm.Float") >= 0 || tmpStr.indexOf("Edm.Int") >= 0)
			{
				// this is a numeric type
				return 3;
			}

			if(tmpStr.indexOf("Edm.Boolean") >= 0)
			{
				// this is a boolean type
				return 4;
			}
		}

		return 2;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
