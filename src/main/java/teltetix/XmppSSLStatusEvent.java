package teltetix;

import java.util.EventObject;

/**
 * Wraps one message string, null until code in this package sets it.
 */
public class XmppSSLStatusEvent extends EventObject
{
    public String message = null;

    XmppSSLStatusEvent(Object source)
    {
        super(source);
    }
}
