/*
 * Carries iq, id, from and iqType strings and a public ignore flag, false until a listener sets
 * it.
 */
package teltetix;

import java.util.EventObject;

public class XmppIQEvent extends EventObject
{
    public String iq = null;
    public String id = null;
    public String from = null;
    public String iqType = null;
    public boolean ignore = false;

    XmppIQEvent(Object source)
    {
        super(source);
    }
}
