package QuabeTix;

public class XmlAttribute extends BaseRecord2
{
	String localName;
	String namespace;
	String prefix;
	String value;
	

	/**
	 * an XmlAttribute constructor
	 * name: The qualified name of this attribute. If the attribute has a prefix
    	then the prefix:localName string is returned. Otherwise only the localName
    	string is returned.
	 * namespace: The namespace associated with the attribute.
	 * value: The value of the attribute.
	 */
	public XmlAttribute(String name, String namespace, String prefix, String value)
	{
		this.localName = name;
		this.namespace = namespace;
		this.prefix = prefix;
		this.value = value;
	}

	/**
	 * an XmlAttribute constructor using default values.
	 */
	public XmlAttribute()
	{
		this.localName = "";
		this.namespace = "";
		this.prefix = "";
		this.value = "";
	}
	

	/**
	 * Returns the attribute name.
	 *  @return String - <code>String</code> containing the attribute name.
	 */
	public String getLocalName()
	{
		return localName;	
	}
	
	/**
	 * Returns the namespace associated with the attribute.
	 *  @return String - <code>String</code> containing the namespace that is associated with the attribute.
	 */
	public String getNamespace()
	{
		return namespace;	
	}
	
	/**
	 * Sets the namespace associated with the attribute.
	 *  @param namespace - - <code>String</code> containing the namespace to be associated with the attribute.
	 */
	public void setNamespace(String namespace)
	{
		this.namespace = namespace;	
	}
	
    /**
	 * Returns the prefix of the attribute.
	 *  @return String - <code>String</code> containing the prefix associated with the attribute. 
	 */
    public String getPrefix()
    {
    	return prefix;	
    }
    
    /**
	 * Returns the value of the attribute.
	 *  @return String - <code>String</code> containing the value of the attribute.
	 */
    public String getValue()
    {
    	return value;    
    }

	/**
	 * matchesName
	 * Checks to see if the attribute has this name.
	 *
	 *
- qname The name to be checked.
	 */
	public boolean matchesName(String qname)
	{
		// A colon at position 0 does not count as a prefix, so such a name is compared with
		// localName alone.
		if (qname.indexOf(":") > 0)
		{
			return qname.equals(prefix + ":" + localName);
		}
		else
		{
			return qname.equals(localName);
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Compare with another XmlAttribute object or with qname(String)
		if (obj instanceof String)
		{
			// A String argument is compared as a qualified name, so this equality is not
			// symmetric.
			return matchesName((String)obj);
		}
		else
			if (obj instanceof XmlAttribute)
			{
				XmlAttribute attr = (XmlAttribute)obj;
				// Equality uses namespace and localName only, so the prefix and value are ignored.
				return (namespace.equals(attr.namespace) &&
					   localName.equals(attr.localName));
			}
		return super.equals(obj);
		
	}
	
	@Override
	public int hashCode()
	{
		// The hash comes from the base class and does not follow this equals.
		return super.hashCode();
	}
	

	/**
	 * toString
	 * creates a string representtion on the attribute
	 */
	@Override
	public String toString()
	{
		int quote;
		StringBuffer retval = new StringBuffer();

		if (prefix.length() > 0)
			retval.append(prefix + ":");

		// use single quotes when the value contains a double quote
		if (value.indexOf("\"") >= 0)
			quote = 39;
		else
			quote = 34;
		
		retval.append(localName + "=" + (char)quote + value + (char)quote);

		return retval.toString();
	}
	
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}
}
