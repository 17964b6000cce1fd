/*
 * Keeps a header lookup table: an empty placeholder at index 0, fixed entries at 1 to 61, then
 * added entries with the newest at index 62. Only added entries count toward size, each costing
 * name length plus value length plus 32, and evict drops entries from the end, the oldest, until
 * size fits. Lookups return the lowest matching index, so fixed entries win over added ones and
 * newer added entries over older ones. reset restores the fixed part and clears every added entry
 * and the size.
 */
package QuabeTix;

import java.util.Vector;

class HeaderTable {

    /**
     * Index 0 is a placeholder so real entries start at 1; both lookups skip it.
     */
    private Vector entries = new Vector();
    /**
     * Running total over added entries only; fixed entries never count.
     */
    private int size = 0;

    HeaderTable() {
        reset();
    }

    /**
     * Leaves exactly 62 entries (0 to 61), which add relies on by inserting at index 62 right
     * after them.
     */
    public void reset() {
        size = 0;
        entries.clear();
        entries.add(new HeaderField("", ""));
        entries.add(new HeaderField(":authority", ""));
        entries.add(new HeaderField(":method", "GET"));
        entries.add(new HeaderField(":method", "POST"));
        entries.add(new HeaderField(":path", "/"));
        entries.add(new HeaderField(":path", "/index.html"));
        entries.add(new HeaderField(":scheme", "http"));
        entries.add(new HeaderField(":scheme", "https"));
        entries.add(new HeaderField(":status", "200"));
        entries.add(new HeaderField(":status", "204"));
        entries.add(new HeaderField(":status", "206"));
        entries.add(new HeaderField(":status", "304"));
        entries.add(new HeaderField(":status", "400"));
        entries.add(new HeaderField(":status", "404"));
        entries.add(new HeaderField(":status", "500"));
        entries.add(new HeaderField("accept-charset", ""));
        entries.add(new HeaderField("accept-encoding", "gzip, deflate"));
        entries.add(new HeaderField("accept-language", ""));
        entries.add(new HeaderField("accept-ranges", ""));
        entries.add(new HeaderField("accept", ""));
        entries.add(new HeaderField("access-control-allow-origin", ""));
        entries.add(new HeaderField("age", ""));
        entries.add(new HeaderField("allow", ""));
        entries.add(new HeaderField("authorization", ""));
        entries.add(new HeaderField("cache-control", ""));
        entries.add(new HeaderField("content-disposition", ""));
        entries.add(new HeaderField("content-encoding", ""));
        entries.add(new HeaderField("content-language", ""));
        entries.add(new HeaderField("content-length", ""));
        entries.add(new HeaderField("content-location", ""));
        entries.add(new HeaderField("content-range", ""));
        entries.add(new HeaderField("content-type", ""));
        entries.add(new HeaderField("cookie", ""));
        entries.add(new HeaderField("date", ""));
        entries.add(new HeaderField("etag", ""));
        entries.add(new HeaderField("expect", ""));
        entries.add(new HeaderField("expires", ""));
        entries.add(new HeaderField("from", ""));
        entries.add(new HeaderField("host", ""));
        entries.add(new HeaderField("if-match", ""));
        entries.add(new HeaderField("if-modified-since", ""));
        entries.add(new HeaderField("if-none-match", ""));
        entries.add(new HeaderField("if-range", ""));
        entries.add(new HeaderField("if-unmodified-since", ""));
        entries.add(new HeaderField("last-modified", ""));
        entries.add(new HeaderField("link", ""));
        entries.add(new HeaderField("location", ""));
        entries.add(new HeaderField("max-forwards", ""));
        entries.add(new HeaderField("proxy-authenticate", ""));
        entries.add(new HeaderField("proxy-authorization", ""));
        entries.add(new HeaderField("range", ""));
        entries.add(new HeaderField("referer", ""));
        entries.add(new HeaderField("refresh", ""));
        entries.add(new HeaderField("retry-after", ""));
        entries.add(new HeaderField("server", ""));
        entries.add(new HeaderField("set-cookie", ""));
        entries.add(new HeaderField("strict-transport-security", ""));
        entries.add(new HeaderField("transfer-encoding", ""));
        entries.add(new HeaderField("user-agent", ""));
        entries.add(new HeaderField("vary", ""));
        entries.add(new HeaderField("via", ""));
        entries.add(new HeaderField("www-authenticate", ""));
    }

    public HeaderField getEntry(int index) {
        return (HeaderField) entries.get(index);
    }

    /**
     * Removes from the end, the oldest added entry, subtracting its cost each time; e.g. after
     * add("a", "1") (cost 34) then add("bb", "22") (cost 36), size is 70 and evict(40) removes
     * only "a", leaving 36.
     */
    public void evict(int maxSize) {
        while (size > maxSize) {
            int index = entries.size() - 1;
            HeaderField field = (HeaderField) entries.get(index);
            entries.remove(field);
            size -= (field.getName().length() + field.getValue().length() + 32);
        }
    }

    /**
     * Inserts at 62, ahead of older added entries; e.g. add("x-id", "42") adds 4 + 2 + 32 = 38 to
     * size. add never evicts on its own, so size can exceed any limit until evict runs.
     */
    public void add(String name, String value) {
        entries.add(62, new HeaderField(name, value));
        size += (name.length() + value.length() + 32);
    }

    /**
     * Needs both name and value to match exactly and case-sensitively; -1 when absent.
     */
    public int indexOf(HeaderField field) {
        for (int i = 1; i < entries.size(); i++) {
            if (((HeaderField) entries.get(i)).getName().equals(field.getName())
                    && ((HeaderField) entries.get(i)).getValue().equals(field.getValue())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches on name alone and returns the lowest index, so ":method" gives 2 whatever the value.
     */
    public int indexOfName(String field) {
        for (int i = 1; i < entries.size(); i++) {
            if (((HeaderField) entries.get(i)).getName().equals(field)) {
                return i;
            }
        }
        return -1;
    }
}
