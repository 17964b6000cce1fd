/*
 * Carries an int buddy index for listeners, which is zero by default.
 */
package teltetix;

import java.util.EventObject;

public class XmppBuddyUpdateEvent extends EventObject
{
    public int buddyIdx = 0;

    XmppBuddyUpdateEvent(Object source)
    {
        super(source);
    }
}
