package teltetix;

import java.util.EventObject;

/**
 * Declares no fields, so an instance conveys only its source object.
 */
public class XmppSyncEvent extends EventObject
{

    XmppSyncEvent(Object source)
    {
        super(source);
    }
}
