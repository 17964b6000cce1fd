/*
 * Mutable record of three strings, a key, a value and a label; clone defers to the base record.
 */
package QuabeTix;

public class LabeledValue extends BaseRecord2
{
	protected String key;
	protected String value;
	protected String label;

	/**
	 * Chains to the three-argument constructor so that no field starts out null.
	 */
	public LabeledValue() {
		this("", "", "");
	}

	public LabeledValue(String key, String value, String label)
	{
		this.key = key;
		this.value = value;
		this.label = label;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	public void setKey(String Key) {
		this.key = Key;
	}

	public void setValue(String Value) {
		this.value = Value;
	}

	public void setLabel(String Label) {
		this.label = Label;
	}

	@Override
	public Object clone( ) throws CloneNotSupportedException
    {
		return super.clone( );
    }
}
