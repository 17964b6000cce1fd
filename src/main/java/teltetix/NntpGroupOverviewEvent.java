/*
 * Overview fields for one article: number, subject, sender, date, message ID, references, size,
 * line count and any other headers as text.
 */
package teltetix;

public class NntpGroupOverviewEvent extends java.util.EventObject {

    public long articleNumber = 0;
    public String subject = null;
    public String from = null;
    public String articleDate = null;
    public String messageId = null;
    public String references = null;
    public long articleSize = 0;
    public long articleLines = 0;
    public String otherHeaders = null;


    NntpGroupOverviewEvent(Object source) {
        super(source);
    }

}
