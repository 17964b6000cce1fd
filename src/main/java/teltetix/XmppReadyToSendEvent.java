package teltetix;

import java.util.EventObject;

/**
 * Declares no fields of its own, so it conveys only its source object.
 */
public class XmppReadyToSendEvent extends EventObject
{

    XmppReadyToSendEvent(Object source)
    {
        super(source);
    }
}
