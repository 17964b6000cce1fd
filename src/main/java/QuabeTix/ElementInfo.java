package QuabeTix;

/**
 * Name parts of an XML element or attribute as the parser resolves them: prefix, local name,
 * namespace URI and the qualified name as written, plus the element's text value.
 */
class ElementInfo
{
	String prefix = "";
	String localName = "";
	String namespaceUri = "";
	String qualifiedName = "";
	String value = "";

	ElementInfo()
	{
	}

	/** A name taken as written, with no prefix and no namespace. */
	ElementInfo(String name)
	{
		this.localName = name;
		this.qualifiedName = name;
	}

	ElementInfo(String prefix, String localName, String namespaceUri)
	{
		this(prefix, localName, namespaceUri, prefix.length() > 0 ? prefix + ":" + localName : localName);
	}

	ElementInfo(String prefix, String localName, String namespaceUri, String qualifiedName)
	{
		this.prefix = prefix;
		this.localName = localName;
		this.namespaceUri = namespaceUri;
		this.qualifiedName = qualifiedName;
	}

	ElementInfo(ElementInfo other)
	{
		if (other != null)
		{
			this.prefix = other.prefix;
			this.localName = other.localName;
			this.namespaceUri = other.namespaceUri;
			this.qualifiedName = other.qualifiedName;
			this.value = other.value;
		}
	}

	void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * An XPath step names an element by its qualified name, by its local name, or (a prefix
	 * resolved by the node) as namespace URI + "/" + local name.
	 */
	boolean matchesName(String name)
	{
		if (name.equals(qualifiedName) || name.equals(localName))
			return true;
		int slash = name.lastIndexOf('/');
		if (slash < 0)
			return false;
		String uri = namespaceUri.endsWith("/") ? namespaceUri : namespaceUri + "/";
		return name.substring(slash + 1).equals(localName) && name.substring(0, slash + 1).equals(uri);
	}
}
