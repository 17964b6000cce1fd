/*
 * Direction code and message text for the PITrail callback; package-only constructor.
 */
package teltetix;

public class NntpPITrailEvent extends java.util.EventObject {

    public int direction = 0;
    public String message = null;


    NntpPITrailEvent(Object source) {
        super(source);
    }

}
