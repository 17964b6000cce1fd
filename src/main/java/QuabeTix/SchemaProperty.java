package QuabeTix;

/**
 * A Property element of an EntityType or ComplexType in the service's Edmx schema.
 */
public class SchemaProperty extends DocumentedItem {

	private String type = "";
	private boolean nullable = true;
	private String attributes = "";

	public SchemaProperty() {
	}

	public SchemaProperty(String parentPrefix, XmlParser parser, int version) {
		super(parentPrefix, parser, version);
		type = parser.getAttributeValueByName("Type");
		// Nullable defaults to true in CSDL.
		nullable = !TextUtils.equalsIgnoreCase(parser.getAttributeValueByName("Nullable"), "false");
		for (int i = 0; i < parser.getAttributes().size(); i++) {
			XmlAttribute attr = (XmlAttribute) parser.getAttributes().elementAt(i);
			attributes = attributes + attr.getLocalName() + "=\"" + attr.getValue() + "\" ";
		}
		attributes = attributes.trim();
	}

	public String getAttributes() {
		return attributes;
	}

	public String getDescription() {
		return getLongDescription();
	}

	public boolean getIsComplexType() {
		return !TextUtils.isNullOrEmpty(type) && !type.startsWith("Edm.") && !type.startsWith("Collection(Edm.");
	}

	public boolean getNullable() {
		return nullable;
	}

	public boolean isNullable() {
		return nullable;
	}

	public String getType() {
		return type;
	}

	public String getTypeName() {
		return type;
	}
}
