/*
 * Connection event text, status code and description; package code sets the fields after
 * construction.
 */
package teltetix;

public class NntpConnectionStatusEvent extends java.util.EventObject {

    public String connectionEvent = null;
    public int statusCode = 0;
    public String description = null;


    NntpConnectionStatusEvent(Object source) {
        super(source);
    }

}
