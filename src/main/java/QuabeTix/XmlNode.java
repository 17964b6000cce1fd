/*
 * One element of an in-memory XML tree; a parent keeps its children as a doubly linked list with
 * first and last pointers and a count. The name data lives in an ElementInfo that may be shared
 * with another node, and writableInfo copies it before setNamespace or setValue changes it. A
 * lazily built child Vector serves indexed access and is reset whenever the list changes. Paths
 * such as "a/b[2]" are resolved one step at a time by navigateStep, which maps prefixes to
 * namespace URIs through the attributes lists up the parent chain.
 */
package QuabeTix;

import java.util.StringTokenizer;
import java.util.Vector;

public class XmlNode extends BaseRecord2
{
	/**
	 * Built by getChildren; a Vector that a caller already holds goes stale after any insert or
	 * removal.
	 */
	Vector childCache;
	int counter;
	int limit;
	
	private XmlNode previous;
	private XmlNode next;

	/**
	 * The ends and length of the child list are kept in step by insertAfter, prependChild,
	 * removeChild and clearChildren.
	 */
	private XmlNode firstChild;
	private XmlNode lastChild;
	private int childCount;

	/** lists of Attribute and XmlAttribute objects of this element.
	 * Attributes stores Attribute objects.
	 * Properties stores Properties (XmlAttributes) objects.
	 */
	Vector attributes;
	Vector properties;

	private ElementInfo info;
	/**
	 * False when info came from the package constructor and may be shared; writableInfo checks it
	 * before writing.
	 */
	private boolean ownsInfo = true;

	String text = "";

	private XmlNode parent;

	int lnlevel;
	int nslevel;

	public XmlNode()
	{
		this.attributes = new Vector();
		this.properties = new Vector();
		this.info = new ElementInfo();
	}

	/**
	 * The xmlns vector becomes attributes, which lookupAttribute scans; both vectors are stored by
	 * reference.
	 */
	public XmlNode(XmlNode parent, String prefix, String localName, String namespace, String name, Vector properties,
			Vector xmlns, int lnlevel, int nslevel)
	{
		this.parent = parent;
		this.info = new ElementInfo(prefix, localName, namespace, name);
		this.ownsInfo = true;
		this.properties = properties;
		this.attributes = xmlns;
		this.lnlevel = lnlevel;
		this.nslevel = nslevel;
	}

	/**
	 * Shares the caller's ElementInfo, so the first write through writableInfo makes a private
	 * copy.
	 */
	XmlNode(XmlNode parent, ElementInfo info, Vector properties, Vector xmlns, int lnlevel, int nslevel)
	{
		this.parent = parent;
		this.info = info;
		this.ownsInfo = false;
		this.properties = properties;
		this.attributes = xmlns;
		this.lnlevel = lnlevel;
		this.nslevel = nslevel;
	}

	public String getName()
	{
		return this.info.qualifiedName;
	}

	public String getNamespace()
	{
		return this.info.namespaceUri;
	}

	public void setNamespace(String value)
	{
		this.writableInfo().namespaceUri = value;
	}

	public String getValue()
	{
		return this.info.value;
	}

	public String getPrefix()
	{
		return this.info.prefix;
	}

	public String getLocalName()
	{
		return this.info.localName;
	}

	/**
	 * Built recursively from the root, so child b of root a gives "/a/b".
	 */
	public String getPath()
	{
		return (parent != null ? parent.getPath() : "") + "/" + getName();
	}

	public int getSize()
	{
		return this.childCount;
	}

	public XmlNode getFirstChild()
	{
		return this.firstChild;
	}

	public XmlNode getNextSibling()
	{
		return this.next;
	}

	public XmlNode getParent()
	{
		return this.parent;
	}

	/** The root element is at depth 1. */
	public int getDepth()
	{
		return this.parent == null ? 1 : this.parent.getDepth() + 1;
	}

	ElementInfo writableInfo()
	{
		if (this.info == null || !this.ownsInfo)
		{
			this.info = new ElementInfo(this.info);
			this.ownsInfo = true;
		}
		return this.info;
	}

	public void setInfo(String localName, String namespace, String name)
	{
		this.info = new ElementInfo(localName, namespace, name);
		this.ownsInfo = true;
	}

	public int getChildCount()
	{
		return this.childCount;
	}

	public Vector getChildren()
	{
		if (childCache == null) {
			childCache = new Vector(this.childCount);
			for (XmlNode node = this.firstChild; node != null; node = node.next)
			{
				childCache.add(node);
			}
		}
		return childCache;
	}

	/**
	 * Matches either the prefix or the URI of each namespace entry, nearest node first; it returns
	 * "" when no ancestor declares the name, and navigateStep turns that into null.
	 */
	public String lookupAttribute(String name)
	{
		for (int i = 0; i < attributes.size(); i++)
		{
			XmlNamespace xs = (XmlNamespace)attributes.get(i);
			if (xs.getPrefix().equals(name) || xs.getUri().equals(name))
				return xs.getUri();
		}

		if (parent != null)
			return parent.lookupAttribute(name);
		else
			return "";
	}

	/**
	 * StringTokenizer drops empty tokens, so "/a/b" and "a/b" both start by searching this node's
	 * children for a.
	 */
	public XmlNode selectNode(String path)
	{
		StringTokenizer st = new StringTokenizer(path, "/");
		return selectFrom(st);
	}

	public XmlNode selectFrom(StringTokenizer tokenizer)
	{
		return navigateStep(tokenizer, false);
	}

	/**
	 * Resolves one step and recurses into the result for the remaining tokens. In leafMode the
	 * step tests this node itself; otherwise it picks a child by name, position, attribute or
	 * last().
	 */
	public XmlNode navigateStep(StringTokenizer tokenizer, boolean leafMode)
	{
		String token = tokenizer.nextToken();
		XmlNode result = null;
		if (token.equals("."))
			result = this;
		else if (token.equals(".."))
			result = this.parent;
		else
		{
			String predicate = "";
			// include indexer
			int bpos = token.indexOf("[");
			if (bpos > -1)
			{
				int epos = token.indexOf("]", bpos);
				predicate = token.substring(bpos + 1, epos).trim();
				token = token.substring(0, bpos).trim();
			}

			// resolve token against nsmap
			int colonpos = token.indexOf(":");
			if (colonpos != -1) // prefix needs mapping to uri
			{
				// A prefixed token becomes the URI plus the local name: "x:item" with x mapped to
				// "urn:a" becomes "urn:a/item", and this is the form matchesName receives.
				String map = lookupAttribute(token.substring(0, colonpos).trim());
				if (map.length() == 0)
					return null;
				if (!map.endsWith("/"))
					map += "/";

				token = map + token.substring(colonpos + 1).trim();
			}

			// in leaf mode the step has to match this node itself
			if (leafMode && token.length() > 0 && !matchesName(token))
				return null;

			// without a usable predicate take the first child matching the token
			if (predicate.length() == 0 || (firstChild == null && !leafMode))
			{
				if (!leafMode)
				{
					result = firstChild;
					while (result != null && !result.matchesName(token))
					{
						result = result.next;
					}
				}
			}
			else if (isAllDigits(predicate))
			{
				// Positions are 1-based and count only children matching the token: "b[2]" stops
				// at the second b. If fewer matches exist, the walk ends at null.
				int expected = parseIndex(predicate);
				if (firstChild != null || !leafMode)
				{
					if (expected < 1 || expected > this.childCount)
						return null;
					if (!leafMode)
					{
						// expected is okay. get the right element
						if (token.length() == 0)
						{
							result = (XmlNode)getChildren().get(expected - 1);
						}
						else
						{
							result = firstChild;
							while (result != null)
							{
								if (result.matchesName(token))
									expected--;
								if (expected == 0)
									break;
								result = result.next;
							}
						}
					}
					else if (expected != 1)
						return null;
				}
				else if (expected != 1)
					return null;
			}
			else if (predicate.startsWith("@"))
			{
				// "@id='x'" gives pr1=id and pr2=x; quote characters matching the last character
				// are trimmed at both ends. Without "=", pr2 stays "", so only empty attribute
				// values match.
				int eqpos = predicate.indexOf("=", 1);
				String pr1 = "";
				String pr2 = "";
				if (eqpos > 1)
				{
					pr1 = predicate.substring(1, eqpos).trim();
					int s2pos = eqpos + 1;
					int e2pos = predicate.length() - 1;
					char sc = predicate.charAt(e2pos);
					if (sc == '\"' || sc == '\'')
						while (s2pos <= e2pos && predicate.charAt(s2pos) == sc)
							s2pos++;
					sc = predicate.charAt(e2pos);
					if (sc == '\"' || sc == '\'')
						while (e2pos >= s2pos && predicate.charAt(e2pos) == sc)
							e2pos--;
					pr2 = predicate.substring(s2pos, e2pos + 1).trim();
				}
				else
					pr1 = predicate.substring(1).trim();

				if (leafMode)
				{
					if (!hasProperty(pr1, pr2))
						return null;
				}
				else
				{
					for (result = firstChild; result != null; result = result.next)
					{
						if (result.matchesName(token) && result.hasProperty(pr1, pr2))
							break;
					}
				}
			}
			else if (predicate.startsWith("last()"))
			{
				// last()-N walks back N more matches, so "b[last()-1]" gives the second-to-last b;
				// a bare "last()-" acts as last().
				int dpos = predicate.indexOf("-");
				int pos = 0;
				if (dpos > -1)
				{
					String delta = predicate.substring(dpos + 1).trim();
					if (!isAllDigits(delta))
						return null;
					pos = parseIndex(delta);
				}

				for (result = lastChild; result != null; result = result.previous)
				{
					if (result.matchesName(token))
					{
						if (pos == 0)
							break;
						pos--;
					}
				}
			}
			else
				return null;
		}

		// In leafMode the step only validated this node, so any remaining steps search its
		// children.
		if (leafMode)
			result = this;
		if (tokenizer.hasMoreTokens() && result != null)
			return result.navigateStep(tokenizer, false);
		return result;
	}

	/**
	 * An empty name or "*" matches any element.
	 */
	public boolean matchesName(String match)
	{
		if (match.length() == 0 || match.equals("*"))
			return true;
		else
			return this.info.matchesName(match);
	}

	private static boolean isAllDigits(String data)
	{
		for (int i = 0; i < data.length(); i++)
		{
			if (!Character.isDigit(data.charAt(i)))
				return false;
		}
		return true;
	}

	private static int parseIndex(String data)
	{
		int i = 0;
		for (int c = 0; c < data.length(); c++)
		{
			i = i * 10 + (data.charAt(c) - '0');
		}
		return i;
	}

	/**
	 * A prefix in name must match exactly; without one, any prefix passes if the local name and
	 * value match.
	 */
	public boolean hasProperty(String name, String value)
	{
		int Colon = name.indexOf(":");
		String prefix = "";
		String localname = name;
		if (Colon >= 0)
		{
			prefix = name.substring(0, Colon);
			localname = name.substring(Colon + 1);
		}
		for (int i = 0; i < properties.size(); i++)
		{
			XmlAttribute propertyChild = (XmlAttribute)properties.elementAt(i);
			if (prefix.length() > 0 && !propertyChild.getPrefix().equals(prefix))
				continue;
			if (!propertyChild.getLocalName().equals(localname))
				continue;
			if (propertyChild.getValue().equals(value))
				return true;
		}
		return false;
	}

	public void appendChild(XmlNode node)
	{
		node.parent = this;
		// For the first child, insertAfter falls back to prependChild.
		this.insertAfter(this.lastChild, node);
	}

	private void insertAfter(XmlNode ref, XmlNode xmlNode)
	{
		this.childCount++;
		// A null ref also inserts at the front; childCount was already raised above for both
		// branches.
		if (this.firstChild == null || this.lastChild == null || ref == null)
			this.prependChild(xmlNode);
		else
		{
			XmlNode next = ref.next;

			ref.next = xmlNode;
			xmlNode.previous = ref;
			xmlNode.next = next;

			if (next == null)
				this.lastChild = xmlNode;
			else
				next.previous = xmlNode;

			childCache = null;
		}
	}

	private void prependChild(XmlNode node)
	{
		XmlNode ref = this.firstChild;
		if (ref == null)
		{
			this.lastChild = this.firstChild = node;
			node.previous = node.next = null;
		}
		else
		{
			node.next = ref;
			ref.previous = node;
			this.firstChild = node;
		}
		childCache = null;
	}

	/**
	 * The path is resolved from this node, but removeChild only detaches direct children.
	 */
	public void removeByPath(String path)
	{
		XmlNode node = this.selectNode(path);
		if (node != null)
			this.removeChild(node);
	}

	public void removeChild(XmlNode xmlNode)
	{
		if (xmlNode.parent != this)
			return;

		this.childCount--;
		XmlNode wa = xmlNode.previous;
		XmlNode wb = xmlNode.next;

		// The removed node keeps its own previous, next and parent fields.
		if (wa == null)
			this.firstChild = wb;
		else
			wa.next = wb;

		if (wb == null)
			this.lastChild = wa;
		else
			wb.previous = wa;
		
		childCache = null;
	}

	public void removeAt(int index)
	{
		XmlNode node = childAt(index);
		if (node != null)
			removeChild(node);
		childCache = null;
	}

	public XmlNode findChild(String name)
	{
		for (XmlNode n = this.firstChild; n != null; n = n.next)
		{
			if (n.matchesName(name))
				return n;
		}
		return null;
	}

	public XmlNode childAt(int i)
	{
		XmlNode n = this.firstChild;

		// The walk is 0-based: a negative i returns firstChild, and an i at or past childCount
		// returns null.
		while (i-- > 0 && n != null)
		{
			n = n.next;
		}
		return n;
	}

	public void insertChildAt(XmlNode xmlNode, int i)
	{
		xmlNode.parent = this;
		// The node goes after child i, so index 0 places it second; an index past the end makes
		// the ref null, and the node goes first.
		this.insertAfter(this.childAt(i), xmlNode);
	}

	public void addChildAt(XmlNode xmlNode, int i)
	{
		this.insertChildAt(xmlNode, i);
	}

	public void clearChildren()
	{
		// Clears the children's parent pointers but leaves their sibling links.
		for (XmlNode n = this.firstChild; n != null; n = n.next)
		{
			n.parent = null;
		}
		firstChild = null;
		lastChild = null;
		childCache = null;
		this.childCount = 0;
	}

	public String getText()
	{
		return this.text.toString();
	}

	public void setText(String value)
	{
		this.text = value;
	}

	public void setValue(String value)
	{
		this.writableInfo().setValue(value);
	}
	
	@Override
	public Object clone( ) throws CloneNotSupportedException
    {
		return super.clone( );
    }
}
