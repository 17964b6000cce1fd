package teltetix;

import java.util.EventObject;

public class XmlSpecialSectionEvent extends EventObject
{
    public String sectionId = null;
    public String text = null;

    /**
     * Package-private, so only code in the teltetix package can create these; the fields start null
     * until it fills them in.
     */
    XmlSpecialSectionEvent(Object source)
    {
        super(source);
    }
}
