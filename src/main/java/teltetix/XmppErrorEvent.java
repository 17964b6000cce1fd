/*
 * Carries an error code and its description, which default to zero and null.
 */
package teltetix;

import java.util.EventObject;

public class XmppErrorEvent extends EventObject
{
    public int errorCode = 0;
    public String description = null;

    XmppErrorEvent(Object source)
    {
        super(source);
    }
}
