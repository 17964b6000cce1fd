/*
 * Holds one start-element notification in public mutable fields, null or false until code in this
 * package fills them.
 */
package teltetix;

import java.util.EventObject;

public class XmlStartElementEvent extends EventObject
{
    public String namespace = null;
    public String element = null;
    public String QName = null;
    public boolean isEmpty = false;

    XmlStartElementEvent(Object source)
    {
        super(source);
    }
}
