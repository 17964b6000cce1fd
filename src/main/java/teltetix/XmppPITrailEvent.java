/*
 * Pairs an int direction with a pi string, zero and null by default.
 */
package teltetix;

import java.util.EventObject;

public class XmppPITrailEvent extends EventObject
{
    public int direction = 0;
    public String pi = null;

    XmppPITrailEvent(Object source)
    {
        super(source);
    }
}
