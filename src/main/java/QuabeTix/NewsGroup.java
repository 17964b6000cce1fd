package QuabeTix;

/**
 * One newsgroup of an NNTP LIST or NEWGROUPS reply: its name, first and last article numbers and
 * whether posting is allowed.
 */
public class NewsGroup extends BaseRecord2 {
  private String group;
  private long firstArticle;
  private long lastArticle;
  private boolean canPost;

  public NewsGroup() {
    this("", 0L, 0L, false);
  }

  public NewsGroup(String group, long firstArticle, long lastArticle, boolean canPost) {
    this.group = group;
    this.firstArticle = firstArticle;
    this.lastArticle = lastArticle;
    this.canPost = canPost;
  }

  public String getGroup() {
    return group;
  }

  public long getFirstArticle() {
    return firstArticle;
  }

  public long getLastArticle() {
    return lastArticle;
  }

  public boolean canPost() {
    return canPost;
  }
}
