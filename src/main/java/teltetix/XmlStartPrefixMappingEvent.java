/*
 * Pairs a prefix with a URI in public fields, both null until set.
 */
package teltetix;

import java.util.EventObject;

public class XmlStartPrefixMappingEvent extends EventObject
{
    public String prefix = null;
    public String URI = null;

    XmlStartPrefixMappingEvent(Object source)
    {
        super(source);
    }
}
