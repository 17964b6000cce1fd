/*
 * Groups four MessageSection values as public fields, each created non-null by the constructor.
 */
package QuabeTix;

class FieldHolder {
public MessageSection first;
public MessageSection second;
public MessageSection third;
public MessageSection fourth;

public FieldHolder() {
first = new MessageSection();
second = new MessageSection();
third = new MessageSection();
fourth = new MessageSection();
}
}
