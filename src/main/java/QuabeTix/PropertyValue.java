package QuabeTix;

/**
 * A name (path), value and type category (as EdmProperty.getTypeCategory) that JsonWriter writes.
 */
class PropertyValue {
	String name;
	String value;
	int type;

	PropertyValue(String name, String value, int type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}
}
