package QuabeTix;

import java.util.Vector;

/**
 * A NavigationProperty element of an EntityType in the service's Edmx schema. Before OData 4 its
 * ends come from the Association it names (Relationship, FromRole, ToRole); from OData 4 on it
 * carries Type, Nullable, Partner, ContainsTarget, ReferentialConstraint and OnDelete itself.
 */
public class SchemaAssociation extends DocumentedItem {

	private String relationship = "";
	private String fromRole = "";
	private String toRole = "";
	private String type = "";
	private boolean nullable = true;
	private String partner = "";
	private boolean containsTarget = false;
	private int onDelete = 0;
	private String fromRoleEntity = "";
	private int fromRoleMultiplicity = 0;
	private String fromRoleSummary = "";
	private String fromRoleDescription = "";
	private String toRoleEntity = "";
	private int toRoleMultiplicity = 0;
	private String toRoleSummary = "";
	private String toRoleDescription = "";
	private Vector refProperties = new Vector();
	private Vector refReferencedProperties = new Vector();
	private int refConstraintIndex = 0;

	public SchemaAssociation() {
	}

	public SchemaAssociation(String parentPrefix, XmlParser parser, int version) {
		super(parentPrefix, parser, version);
		String base = parser.getXPathResult();
		relationship = parser.getAttributeValueByName("Relationship");
		fromRole = parser.getAttributeValueByName("FromRole");
		toRole = parser.getAttributeValueByName("ToRole");
		type = parser.getAttributeValueByName("Type");
		nullable = !TextUtils.equalsIgnoreCase(parser.getAttributeValueByName("Nullable"), "false");
		partner = parser.getAttributeValueByName("Partner");
		containsTarget = TextUtils.equalsIgnoreCase(parser.getAttributeValueByName("ContainsTarget"), "true");
		for (int i = 1; parser.selectNode(base + "/ReferentialConstraint[" + i + "]"); i++) {
			refProperties.add(parser.getAttributeValueByName("Property"));
			refReferencedProperties.add(parser.getAttributeValueByName("ReferencedProperty"));
		}
		if (parser.selectNode(base + "/OnDelete")) {
			onDelete = TextUtils.equalsIgnoreCase(parser.getAttributeValueByName("Action"), "Cascade") ? 1 : 0;
		}
		parser.assertXPath(base);
	}

	public String getRelationshipName() { return relationship; }
	public String getRelationship() { return relationship; }
	public String getFromRole() { return fromRole; }
	public String getToRole() { return toRole; }
	public String getType() { return stripPrefix(type); }
	public boolean getNullable() { return nullable; }
	public String getPartner() { return partner; }
	public boolean getContainsTarget() { return containsTarget; }
	public int getOnDelete() { return onDelete; }
	public String getDescription() { return getLongDescription(); }

	public void setFromEntityType(String value) { fromRoleEntity = stripPrefix(value); }
	public void setToEntityType(String value) { toRoleEntity = stripPrefix(value); }
	public void setFromRoleName(String value) { fromRoleSummary = value; }
	public void setToRoleName(String value) { toRoleSummary = value; }
	public void setFromMultiplicityValue(String value) { fromRoleEntity = value; }
	public void setToMultiplicityValue(String value) { toRoleEntity = value; }
	public void setFromKeyName(int value) { fromRoleMultiplicity = value; }
	public void setToKeyName(int value) { toRoleMultiplicity = value; }
	public void setFromOnDelete(String value) { fromRoleDescription = value; }
	public void setToOnDelete(String value) { toRoleDescription = value; }
	public void setOnDeleteAction(int value) { onDelete = value; }

	public String getFromRoleEntity() { return fromRoleEntity; }
	public int getFromRoleMultiplicity() { return fromRoleMultiplicity; }
	public String getFromRoleSummary() { return fromRoleSummary; }
	public String getFromRoleDescription() { return fromRoleDescription; }
	public String getToRoleEntity() { return toRoleEntity; }
	public int getToRoleMultiplicity() { return toRoleMultiplicity; }
	public String getToRoleSummary() { return toRoleSummary; }
	public String getToRoleDescription() { return toRoleDescription; }

	public int getRefConstraintCount() { return refProperties.size(); }
	public int getRefConstraintIndex() { return refConstraintIndex; }
	public void setRefConstraintIndex(int index) {
		if (index < 0 || index >= refProperties.size())
			throw new ProtocolException(432, "Invalid index (out of bounds).");
		refConstraintIndex = index;
	}
	public String getRefConstraintProperty() {
		return refConstraintIndex < refProperties.size() ? (String) refProperties.get(refConstraintIndex) : "";
	}
	public String getRefConstraintReferencedProperty() {
		return refConstraintIndex < refReferencedProperties.size() ? (String) refReferencedProperties.get(refConstraintIndex) : "";
	}
}
