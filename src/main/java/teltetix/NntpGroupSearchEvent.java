/*
 * Article number with one header value for a group search match.
 */
package teltetix;

public class NntpGroupSearchEvent extends java.util.EventObject {

    public long articleNumber = 0;
    public String header = null;


    NntpGroupSearchEvent(Object source) {
        super(source);
    }

}
