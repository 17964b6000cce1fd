package QuabeTix;

/**
 * One article of an NNTP overview (XOVER) reply, its fields in the reply's order.
 */
public class NewsOverview extends BaseRecord2 {
  private long articleNumber;
  private String subject;
  private String from;
  private String articleDate;
  private String messageId;
  private String references;
  private long articleSize;
  private long articleLines;
  private String otherHeaders;

  public NewsOverview() {
    this(0L, "", "", "", "", "", 0L, 0L, "");
  }

  public NewsOverview(long articleNumber, String subject, String from, String articleDate, String messageId,
      String references, long articleSize, long articleLines, String otherHeaders) {
    this.articleNumber = articleNumber;
    this.subject = subject;
    this.from = from;
    this.articleDate = articleDate;
    this.messageId = messageId;
    this.references = references;
    this.articleSize = articleSize;
    this.articleLines = articleLines;
    this.otherHeaders = otherHeaders;
  }

  public long getArticleNumber() {
    return articleNumber;
  }

  public String getSubject() {
    return subject;
  }

  public String getFrom() {
    return from;
  }

  public String getArticleDate() {
    return articleDate;
  }

  public String getMessageId() {
    return messageId;
  }

  public String getReferences() {
    return references;
  }

  public long getArticleSize() {
    return articleSize;
  }

  public long getArticleLines() {
    return articleLines;
  }

  public String getOtherHeaders() {
    return otherHeaders;
  }
}
