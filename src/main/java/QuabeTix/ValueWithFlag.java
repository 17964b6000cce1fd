/*
 * Pairs an int fixed at construction with a boolean flag that starts false and can be changed.
 */
package QuabeTix;

class ValueWithFlag {
    boolean flag = false;
    int value;

    ValueWithFlag(int i) {
        value = i;
    }

    public int getValue() { return value; }

    public boolean isFlag() { return flag; }
    public void setFlag(boolean value) {
        flag = value;
    }
}
