/*
 * One header as a field name and value pair.
 */
package teltetix;

public class NntpHeaderEvent extends java.util.EventObject {

    public String field = null;
    public String value = null;


    NntpHeaderEvent(Object source) {
        super(source);
    }

}
