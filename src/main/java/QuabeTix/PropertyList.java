/*
 * Collects each Property child of the parser's current node, in document order, as a
 * SchemaProperty, stopping at the first index selectNode cannot find, then returns the parser to
 * the starting node.
 */
package QuabeTix;

import java.util.Vector;

/*
 * A documented item holding its Property child elements.
 */

/* package */
class PropertyList extends DocumentedItem {
	private Vector properties;

	public PropertyList(String parentPrefix, XmlParser parser, int type) {
		super(parentPrefix, parser, type);

		properties = new Vector();

		String base = parser.getXPathResult();

		for (int i = 1; parser.selectNode(base + "/Property[" + i + "]"); i++) {
			properties.add(new SchemaProperty(getPrefix(), parser,
					type));
		}

		parser.assertXPath(base);
	}

	public Vector getProperties() {
		return properties;
	}
}
