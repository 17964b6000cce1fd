package teltetix;

import java.util.EventObject;

/**
 * Holds one incoming message: its id, from, domain and resource, an int type, the subject, the
 * thread, plain and HTML text, and an other string. The strings start null and the type starts at
 * zero.
 */
public class XmppMessageInEvent extends EventObject
{
    public String messageId = null;
    public String from = null;
    public String domain = null;
    public String resource = null;
    public int messageType = 0;
    public String subject = null;
    public String messageThread = null;
    public String messageText = null;
    public String messageHTML = null;
    public String other = null;

    XmppMessageInEvent(Object source)
    {
        super(source);
    }
}
