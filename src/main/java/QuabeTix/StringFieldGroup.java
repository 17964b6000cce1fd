package QuabeTix;

/*
  Represents a group of string fields.
 */
public class StringFieldGroup implements Cloneable {

	private String primary = "";

	private String secondary = "";

	private String tertiary = "";

	private String quaternary = "";

	private String quinary = "";

	private String senary = "";

	/*
		Creates a new StringFieldGroup.
	 */
	public StringFieldGroup() {
		reset();
	}

	/*
	 Resets all properties to default values.
	*/
	public void reset() {

		primary = "";
		tertiary = "";
		secondary = "";
		quaternary = "";
		quinary = "";
		senary = "";
	}

	/**
	 The primary string.
	 */
	public void setPrimary(String primary) {
		this.primary = primary;
	}

	/**
	 The secondary string.
	 */
	public void setSecondary(String secondary) {
		this.secondary = secondary;
	}

	/**
	 The tertiary string.
	 */
	public void setTertiary(String tertiary) {
		this.tertiary = tertiary;
	}

	/**
	 The quaternary string.
	 */
	public void setQuaternary(String quaternary) {
		this.quaternary = quaternary;
	}

	/**
	 The quinary string.
	 */
	public void setQuinary(String quinary) {
		this.quinary = quinary;
	}

	/**
	 The senary string.
	 */
	public void setSenary(String senary) {
		this.senary = senary;
	}

	/**
	 The primary string.
	 */
	public String getPrimary() {
		return primary;
	}

	/**
	 The secondary string.
	 */
	public String getSecondary() {
		return secondary;
	}

	/**
	 The tertiary string.
	 */
	public String getTertiary() {
		return tertiary;
	}

	/**
	 The quaternary string.
	 */
	public String getQuaternary() {
		return quaternary;
	}

	/**
	 The quinary string.
	 */
	public String getQuinary() {
		return quinary;
	}

	/**
	 The senary string.
	 */
	public String getSenary() {
		return senary;
	}

	@Override
	public Object clone()
			throws CloneNotSupportedException {

		return super.clone();
	}

	/*
	 Copies the fields of another group; a non-group argument yields an empty group.
	*/
	public static StringFieldGroup copy(Object o) {

		if (o == null) {
			return null;
		}
		StringFieldGroup result = new StringFieldGroup();
		if (o instanceof StringFieldGroup) {
			StringFieldGroup source = (StringFieldGroup) o;
			result.primary = source.primary;
			result.secondary = source.secondary;
			result.tertiary = source.tertiary;
			result.quaternary = source.quaternary;
			result.quinary = source.quinary;
			result.senary = source.senary;
		}
		return result;
	}

	/*
	 Compares two groups field by field; null counts as an empty group.
	*/
	public static boolean areEqual(Object o, Object o1) {

		StringFieldGroup first;
		if (o == null) {
			first = new StringFieldGroup();
		} else {
			first = (StringFieldGroup) o;
		}
		StringFieldGroup second;
		if (o1 == null) {
			second = new StringFieldGroup();
		} else {
			second = (StringFieldGroup) o1;
		}
		return first.primary.equals(second.primary) && first.secondary.equals(second.secondary)
				&& first.tertiary.equals(second.tertiary) && first.quaternary.equals(second.quaternary)
				&& first.quinary.equals(second.quinary) && first.senary.equals(second.senary);
	}
}
