/*
 * Carries a connection event string, a status code and a description, all null or zero until code
 * in this package sets them.
 */
package teltetix;

import java.util.EventObject;

public class XmppConnectionStatusEvent extends EventObject
{
    public String connectionEvent = null;
    public int statusCode = 0;
    public String description = null;

    XmppConnectionStatusEvent(Object source)
    {
        super(source);
    }
}
