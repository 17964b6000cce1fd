package QuabeTix;

import java.util.Vector;

/**
 * Header table with 62 fixed entries, index 0 unused; added entries go at index 62, so the newest
 * is found first.
 */
class HeaderTable {

    private Vector entries = new Vector();
    private int size = 0;

    HeaderTable() {
        reset();
    }

    public void reset() {
        size = 0;
        entries.clear();
        entries.add(new HeaderField2("", ""));
        entries.add(new HeaderField2(":authority", ""));
        entries.add(new HeaderField2(":method", "GET"));
        entries.add(new HeaderField2(":method", "POST"));
        entries.add(new HeaderField2(":path", "/"));
        entries.add(new HeaderField2(":path", "/index.html"));
        entries.add(new HeaderField2(":scheme", "http"));
        entries.add(new HeaderField2(":scheme", "https"));
        entries.add(new HeaderField2(":status", "200"));
        entries.add(new HeaderField2(":status", "204"));
        entries.add(new HeaderField2(":status", "206"));
        entries.add(new HeaderField2(":status", "304"));
        entries.add(new HeaderField2(":status", "400"));
        entries.add(new HeaderField2(":status", "404"));
        entries.add(new HeaderField2(":status", "500"));
        entries.add(new HeaderField2("accept-charset", ""));
        entries.add(new HeaderField2("accept-encoding", "gzip, deflate"));
        entries.add(new HeaderField2("accept-language", ""));
        entries.add(new HeaderField2("accept-ranges", ""));
        entries.add(new HeaderField2("accept", ""));
        entries.add(new HeaderField2("access-control-allow-origin", ""));
        entries.add(new HeaderField2("age", ""));
        entries.add(new HeaderField2("allow", ""));
        entries.add(new HeaderField2("authorization", ""));
        entries.add(new HeaderField2("cache-control", ""));
        entries.add(new HeaderField2("content-disposition", ""));
        entries.add(new HeaderField2("content-encoding", ""));
        entries.add(new HeaderField2("content-language", ""));
        entries.add(new HeaderField2("content-length", ""));
        entries.add(new HeaderField2("content-location", ""));
        entries.add(new HeaderField2("content-range", ""));
        entries.add(new HeaderField2("content-type", ""));
        entries.add(new HeaderField2("cookie", ""));
        entries.add(new HeaderField2("date", ""));
        entries.add(new HeaderField2("etag", ""));
        entries.add(new HeaderField2("expect", ""));
        entries.add(new HeaderField2("expires", ""));
        entries.add(new HeaderField2("from", ""));
        entries.add(new HeaderField2("host", ""));
        entries.add(new HeaderField2("if-match", ""));
        entries.add(new HeaderField2("if-modified-since", ""));
        entries.add(new HeaderField2("if-none-match", ""));
        entries.add(new HeaderField2("if-range", ""));
        entries.add(new HeaderField2("if-unmodified-since", ""));
        entries.add(new HeaderField2("last-modified", ""));
        entries.add(new HeaderField2("link", ""));
        entries.add(new HeaderField2("location", ""));
        entries.add(new HeaderField2("max-forwards", ""));
        entries.add(new HeaderField2("proxy-authenticate", ""));
        entries.add(new HeaderField2("proxy-authorization", ""));
        entries.add(new HeaderField2("range", ""));
        entries.add(new HeaderField2("referer", ""));
        entries.add(new HeaderField2("refresh", ""));
        entries.add(new HeaderField2("retry-after", ""));
        entries.add(new HeaderField2("server", ""));
        entries.add(new HeaderField2("set-cookie", ""));
        entries.add(new HeaderField2("strict-transport-security", ""));
        entries.add(new HeaderField2("transfer-encoding", ""));
        entries.add(new HeaderField2("user-agent", ""));
        entries.add(new HeaderField2("vary", ""));
        entries.add(new HeaderField2("via", ""));
        entries.add(new HeaderField2("www-authenticate", ""));
    }

    public HeaderField2 getEntry(int index) {
        return (HeaderField2) entries.get(index);
    }

    /**
     * Removes entries from the end, oldest first, until size is within maxSize; each entry costs
     * name length plus value length plus 32.
     */
    public void evict(int maxSize) {
        while (size > maxSize) {
            int index = entries.size() - 1;
            HeaderField2 field = (HeaderField2) entries.get(index);
            entries.remove(field);
            // Removal is by equality, which may remove an earlier equal entry instead of the last
            // one.
            size -= (field.getName().length() + field.getValue().length() + 32);
        }
    }

    public void add(String name, String value) {
        // Example: adding "ab" with "cde" adds 2 + 3 + 32 = 37 to size; the caller must evict to
        // keep the limit.
        entries.add(62, new HeaderField2(name, value));
        size += (name.length() + value.length() + 32);
    }

    public int indexOf(HeaderField2 field) {
        // Search starts at 1 because index 0 is a placeholder; the first match wins, so static
        // entries come before added ones.
        for (int i = 1; i < entries.size(); i++) {
            if (((HeaderField2) entries.get(i)).getName().equals(field.getName())
                    && ((HeaderField2) entries.get(i)).getValue().equals(field.getValue())) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfName(String field) {
        for (int i = 1; i < entries.size(); i++) {
            if (((HeaderField2) entries.get(i)).getName().equals(field)) {
                return i;
            }
        }
        return -1;
    }
}
