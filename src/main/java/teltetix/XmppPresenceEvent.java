package teltetix;

import java.util.EventObject;

/**
 * Holds user, domain and resource, an int availability and a status string, with strings null and
 * availability zero by default.
 */
public class XmppPresenceEvent extends EventObject
{
    public String user = null;
    public String domain = null;
    public String resource = null;
    public int availability = 0;
    public String status = null;

    XmppPresenceEvent(Object source)
    {
        super(source);
    }
}
