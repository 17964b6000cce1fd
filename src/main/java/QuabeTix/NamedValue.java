/*
 * Holds a mutable name and integer value pair. The constructors chain to the two-argument form, so
 * the no-argument one gives an empty name with 0, and the name-only one gives a value of 0.
 */
package QuabeTix;

public class NamedValue extends BaseRecord2 {
    private String name = null;
    private int value = 0;

    public NamedValue() {
        this("", 0);
    }

    public NamedValue(String name) {
        this(name, 0);
    }

    public NamedValue(String name, int value) {
        super();

        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public int getValue() {
        return this.value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
	public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
