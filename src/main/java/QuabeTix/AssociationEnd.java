/*
 * Reads one association end from the parser's current node: Role and Type attributes, a numeric
 * multiplicity code, and a cascade flag from an optional OnDelete child, then puts the parser back
 * on the starting node.
 */
package QuabeTix;

/* package */
class AssociationEnd extends DocumentedItem {

	private String role;
	private String type;
	private int multiplicity;
	private int onDeleteAction;

	public AssociationEnd(final String parentPrefix, final XmlParser parser) {
		super(parentPrefix, parser, 1);

		role = "";
		type = "";
		multiplicity = 0;
		onDeleteAction = 0;

		String base = parser.getXPathResult();
		String content = "";

		role = parser.getAttributeValueByName("Role");
		type = parser.getAttributeValueByName("Type");
		content = parser.getAttributeValueByName("Multiplicity");

		// Multiplicity: 1 for "1", 2 for "*", 0 otherwise.
		if (TextUtils.equalsIgnoreCase(content, "1")) {
			multiplicity = 1;
		} else if (TextUtils.equalsIgnoreCase(content, "*")) {
			multiplicity = 2;
		} else {
			multiplicity = 0;
		}

		// When the OnDelete child exists, selectNode moves the parser onto it, so Action is read
		// there; otherwise onDeleteAction keeps 0.
		if (parser.selectNode(parser.getXPathResult() + "/OnDelete")) {
			String action = parser.getAttributeValueByName("Action");

			// On-delete action: 1 for "Cascade", 0 otherwise.
			if (TextUtils.equalsIgnoreCase(action, "Cascade")) {
				onDeleteAction = 1;
			} else {
				onDeleteAction = 0;
			}
		}

		parser.assertXPath(base);
	}

	public String getRole() {
		return role;
	}

	public String getType() {
		// Type is stored raw and stripped of its prefix only when read.
		return stripPrefix(type);
	}

	public int getMultiplicity() {
		return multiplicity;
	}

	public int getOnDeleteAction() {
		return onDeleteAction;
	}

}
