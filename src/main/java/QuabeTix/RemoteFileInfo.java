/*
 * Holds one listed message: its ids, subject, date, sender, flags, size and three gmail* values,
 * all set at construction and read through getters. The no-argument constructor fills every string
 * with "" and size with 0, so a default instance never returns null. The full constructor stores
 * exactly what it is given, nulls included.
 */
package QuabeTix;

/**
 * Information about one message listed by IMAPClient.
 */
public class RemoteFileInfo extends BaseRecord2 {

    /**
     * @return the message id
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * @return the subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * @return the date
     */
    public String getDate() {
        return date;
    }

    /**
     * @return the from address
     */
    public String getFrom() {
        return from;
    }

    /**
     * @return the flags
     */
    public String getFlags() {
        return flags;
    }

    /**
     * @return the size
     */
    public long getSize() {
        // The size is a long, read back unchanged.
        return size;
    }

    /**
     * @return the Gmail message id
     */
    public String getGmailMessageId() {
        return gmailMessageId;
    }

    /**
     * @return the Gmail thread id
     */
    public String getGmailThreadId() {
        return gmailThreadId;
    }

    /**
     * @return the Gmail labels
     */
    public String getGmailLabels() {
        return gmailLabels;
    }

    /**
     * All fields are private and the class has no setters, so values are fixed once constructed.
     */
    private String messageId;
    private String subject;
    private String date;
    private String from;
    private String flags;
    private long size;
    private String gmailMessageId;
    private String gmailThreadId;
    private String gmailLabels;

    public RemoteFileInfo(String pMessageId, String pSubject, String pDate, String pFrom, String pFlags,
                          long pSize, String pGmailMessageId, String pGmailThreadId, String pGmailLabels) {
        // Values are stored as given, without null checks or conversion.
        messageId = pMessageId;
        subject = pSubject;
        date = pDate;
        from = pFrom;
        flags = pFlags;
        size = pSize;
        gmailMessageId = pGmailMessageId;
        gmailThreadId = pGmailThreadId;
        gmailLabels = pGmailLabels;

    }

    public RemoteFileInfo() {
        messageId = "";
        subject = "";
        date = "";
        from = "";
        flags = "";
        // Size 0 marks the default instance along with the empty strings.
        size = 0;
        gmailMessageId = "";
        gmailThreadId = "";
        gmailLabels = "";
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns whatever BaseRecord2's clone produces; a CloneNotSupportedException from it
        // passes through to the caller.
        return super.clone();
    }

}
