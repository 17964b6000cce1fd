/*
 * Holds from and domain strings and a public accept flag, false until a listener changes it.
 */
package teltetix;

import java.util.EventObject;

public class XmppSubscriptionRequestEvent extends EventObject
{
    public String from = null;
    public String domain = null;
    public boolean accept = false;

    XmppSubscriptionRequestEvent(Object source)
    {
        super(source);
    }
}
