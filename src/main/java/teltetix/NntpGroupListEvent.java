/*
 * Group name, first and last article numbers, and the canPost flag; package-only constructor.
 */
package teltetix;

public class NntpGroupListEvent extends java.util.EventObject {

    public String group = null;
    public long firstArticle = 0;
    public long lastArticle = 0;
    public boolean canPost = false;


    NntpGroupListEvent(Object source) {
        super(source);
    }

}
