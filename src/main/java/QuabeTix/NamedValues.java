package QuabeTix;

// NamedValues is an internal class for storing a collection of strings for one item name.
class NamedValues {
	public String name = "";
	public int count = 0;
	public String[] values = new String[0];

	/**
	 * count mirrors the array length; values must be non-null and are kept, not copied.
	 */
	NamedValues(String name, String[] values) {
		this.name = name;
		this.count = values.length;
		this.values = values;
	}
}
