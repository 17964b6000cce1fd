package QuabeTix;

/**
 * A named OAuth parameter: one the caller adds to the request, or one read from the token
 * endpoint's answer (requestParam false).
 */
public class Parameter extends BaseRecord2 {
	private String name;
	private String value;
	private boolean requestParam;

	public Parameter() {
		this("", "");
	}

	public Parameter(String name, String value) {
		this(name, value, true);
	}

	public Parameter(String name, String value, boolean requestParam) {
		this.name = name == null ? "" : name;
		this.value = value == null ? "" : value;
		this.requestParam = requestParam;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value == null ? "" : value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value == null ? "" : value;
	}

	public boolean isRequestParam() {
		return requestParam;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
