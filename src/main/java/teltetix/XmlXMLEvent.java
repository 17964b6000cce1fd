/*
 * Wraps one text field, which stays null until package code assigns it.
 */
package teltetix;

import java.util.EventObject;

public class XmlXMLEvent extends EventObject
{
    public String text = null;

    XmlXMLEvent(Object source)
    {
        super(source);
    }
}
