package QuabeTix;

/**
 * A class representing three strings.
 */
public class StringTriple implements Cloneable {
	/**
	 * Fields may hold null when a constructor or setter is given null, and equalContents would
	 * then throw.
	 */
	private String first;
	private String second;
	private String third;

	/**
	 * Create a new StringTriple with empty values.
	 */
	public StringTriple() {
		this("", "", "");
	}

	/**
	 * Create a new StringTriple with two values.
	 *
	 * @param firstValue
	 *            The first value.
	 * @param secondValue
	 *            The second value.
	 */
	public StringTriple(String firstValue, String secondValue) {
		this(firstValue, secondValue, "");
	}

	/**
	 * Create a new StringTriple with three values.
	 *
	 * @param firstValue
	 *            The first value.
	 * @param secondValue
	 *            The second value.
	 * @param thirdValue
	 *            The third value.
	 */
	public StringTriple(String firstValue, String secondValue, String thirdValue) {
		first = firstValue;
		second = secondValue;
		third = thirdValue;
	}

	/**
	 * Return the string value for the first element in the object.
	 *
	 * @return The string.
	 */
	public String getFirst() {
		return first;
	}

	/**
	 * Return the string value for the second element in the object.
	 *
	 * @return The string.
	 */
	public String getSecond() {
		return second;
	}

	/**
	 * Return the string value for the third element in the object.
	 *
	 * @return The string.
	 */
	public String getThird() {
		return third;
	}

	/**
	 * Set the string value for the first element in the object.
	 *
	 * @param newVal
	 *            The string.
	 */
	public void setFirst(String newVal) throws ProtocolException {
		first = newVal;
	}

	/**
	 * Set the string value for the second element in the object.
	 *
	 * @param newVal
	 *            The string.
	 */
	public void setSecond(String newVal) throws ProtocolException {
		second = newVal;
	}

	/**
	 * Set the string value for the third element in the object.
	 *
	 * @param newVal
	 *            The string.
	 */
	public void setThird(String newVal) throws ProtocolException {
		third = newVal;
	}

	/**
	 * Clone this object.
	 *
	 * @return A copy of this object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// A shallow copy shares the same immutable strings.
		return super.clone();
	}

	/**
	 * Copy an object.
	 *
	 * @param target
	 *            The object to copy from.
	 * @return Null if the target is null; otherwise a new object holding the
	 *         target's values, or empty values if the target is not a
	 *         StringTriple.
	 */
	public static StringTriple copy(Object target) {
		if (target == null) {
			return null;
		}

		// A non-StringTriple argument yields an empty triple rather than an exception.
		StringTriple copy = new StringTriple();

		if (target instanceof StringTriple) {
			copy.first = ((StringTriple) target).first;
			copy.second = ((StringTriple) target).second;
			copy.third = ((StringTriple) target).third;
		}

		return copy;
	}

	/**
	 * Check two objects for equality. A null argument compares as an object
	 * with empty values.
	 *
	 * @param target
	 *            The first object.
	 * @param source
	 *            The second object.
	 * @return True for equality.
	 */
	public static boolean equalContents(Object target, Object source) {
		StringTriple targ;
		StringTriple sour;

		if (target == null) {
			targ = new StringTriple();
		} else {
			// A non-null argument of another type throws ClassCastException.
			targ = (StringTriple) target;
		}

		if (source == null) {
			sour = new StringTriple();
		} else {
			sour = (StringTriple) source;
		}

		return ((targ.first.equals(sour.first))
			&& (targ.second.equals(sour.second))
			&& (targ.third.equals(sour.third)));
	}
}
