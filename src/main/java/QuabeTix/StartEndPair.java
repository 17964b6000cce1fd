/*
 * Reads two AssociationEnd children at End[1] and End[2] under the parser's current XPath
 * location, then moves the parser back to that location. findByName matches roles
 * case-insensitively, checking the start end first, and returns null when neither matches.
 */
package QuabeTix;

/**
 * Holds the two ends read from End[1] and End[2].
 */
class StartEndPair extends DocumentedItem {

	private AssociationEnd startEnd;
	private AssociationEnd endEnd;

	public StartEndPair(String entityName, XmlParser parser) {
		super(entityName, parser, 1);
		// The location is saved because each AssociationEnd reads from wherever the parser points,
		// so the parser is moved before each read and restored after.
		String location = parser.getXPathResult();
		parser.assertXPath(location + "/End[1]");
		startEnd = new AssociationEnd(getPrefix(), parser);
		parser.assertXPath(location + "/End[2]");
		endEnd = new AssociationEnd(getPrefix(), parser);
		parser.assertXPath(location);
	}
	public String getStartType() {
		return startEnd.getType();
	}

	public String getEndType() {
		return endEnd.getType();
	}

	public AssociationEnd findByName(String value) {
		if (TextUtils.equalsIgnoreCase(value, startEnd.getRole())) {
			return startEnd;
		}
		else if (TextUtils.equalsIgnoreCase(value, endEnd.getRole())) {
			return endEnd;
		}
		return null;
	}
}
