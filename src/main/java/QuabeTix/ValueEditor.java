/*
 * Holds one value and exposes it as text; setAsText replaces it only while it is null or a String,
 * otherwise throwing IllegalArgumentException carrying the text.
 */
package QuabeTix;

public class ValueEditor {


public ValueEditor() {
	super();
}
	private Object value;
	public void setValue(Object o) {
		value = o;
	}
	public java.lang.Object getValue() {
		return value;
	}
	public void setAsText(String text) throws IllegalArgumentException {
		if (value == null || value instanceof String) {
			setValue(text);
		} else throw(new IllegalArgumentException(text));
	}
	public java.lang.String getAsText() {
		Object val = getValue();
		return(val == null) ? "" : (val instanceof String) ? (String) val : val.toString();
	}
}
