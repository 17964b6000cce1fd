package QuabeTix;

/**
 * Holds four slots, each created at construction so none is ever null.
 */
class FieldHolder {
public Slot first;
public Slot second;
public Slot third;
public Slot fourth;

public FieldHolder() {
first = new Slot();
second = new Slot();
third = new Slot();
fourth = new Slot();
}
}
