/*
 * Holds a status code and a description, zero and null until code in teltetix assigns them.
 */
package teltetix;

import java.util.EventObject;

public class XmppDisconnectedEvent extends EventObject
{
    public int statusCode = 0;
    public String description = null;

    XmppDisconnectedEvent(Object source)
    {
        super(source);
    }
}
