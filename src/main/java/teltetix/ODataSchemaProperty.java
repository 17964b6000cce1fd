/*
 * Exposes a native SchemaProperty's name, type, attributes, description, summary, nullability and
 * complex-type flag. The package-private constructor adopts an existing native object, and the
 * accessor lets the property list unwrap it. clone copies the native property.
 */
package teltetix;

import QuabeTix.SchemaProperty;

public class ODataSchemaProperty implements Cloneable {

	private SchemaProperty nativeSchemaProperty = null;

	public ODataSchemaProperty()
	{
		nativeSchemaProperty = new SchemaProperty();
	}

	/**
	 * Keeps the given reference rather than copying it, so this wrapper and the caller see the
	 * same SchemaProperty.
	 */
	ODataSchemaProperty(SchemaProperty property)
	{
		nativeSchemaProperty = property;
	}

	SchemaProperty getNativeSchemaProperty()
	{
		return nativeSchemaProperty;
	}

	public String getAttributes() {
		return nativeSchemaProperty.getAttributes();
	}

	public String getDescription() {
		return nativeSchemaProperty.getDescription();
	}

	public boolean getIsComplexType() {
		return nativeSchemaProperty.getIsComplexType();
	}

	public String getName() {
		return nativeSchemaProperty.getName();
	}

	public boolean getNullable() {
		return nativeSchemaProperty.getNullable();
	}

	public String getSummary() {
		return nativeSchemaProperty.getSummary();
	}

	public String getType() {
		return nativeSchemaProperty.getType();
	}

	public Object clone() throws CloneNotSupportedException
	{
		return new ODataSchemaProperty((SchemaProperty)nativeSchemaProperty.clone());
	}

}
