/*
 * Reports a status code and a description, zero and null until assigned.
 */
package teltetix;

import java.util.EventObject;

public class XmppConnectedEvent extends EventObject
{
    public int statusCode = 0;
    public String description = null;

    XmppConnectedEvent(Object source)
    {
        super(source);
    }
}
