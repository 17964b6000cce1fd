/*
 * Tracks a stack of element names and turns it into a slash path, with unnamed entries shown as
 * their position among siblings. Three parallel arrays hold the name, a per-level index and a
 * sibling count, and they grow together by doubling. A push counts one more sibling at its level,
 * and a pop resets the count of the level above the new top, so sibling numbering starts again
 * under each parent. Flags are only stored and returned.
 */
package QuabeTix;

class PathStack {
    private String[] names;
    private int[] indices;
    private int[] counts;
    private int capacity;
    private int depth;
    private int flags;

    PathStack() {
        names = new String[16];
        indices = new int[16];
        counts = new int[16];
        capacity = 16;
        depth = 0;
        flags = 0;
    }

    public void push(String name) {
        if (depth == capacity) {
            capacity *= 2;
            String[] newNames = new String[capacity];
            System.arraycopy(names, 0, newNames, 0, depth);
            names = newNames;
            int[] newValues = new int[capacity];
            System.arraycopy(indices, 0, newValues, 0, depth);
            indices = newValues;
            newValues = new int[capacity];
            System.arraycopy(counts, 0, newValues, 0, depth);
            counts = newValues;
        }
        // counts[i] is the 1-based position of the current entry among its siblings at level i. It
        // is kept after a pop so the next sibling continues the numbering.
        counts[depth] += 1;
        names[depth] = name;
        indices[depth] = 0;
        depth += 1;
    }

    public void pop() {
        // When depth equals capacity there is no slot above the top to reset, so the index is
        // guarded.
        if (depth < capacity) {
            counts[depth] = 0;
        }
        depth -= 1;
    }

    public void setFlags(int value) {
        flags = value;
    }

    public int getFlags() {
        return flags;
    }

    public String getNameAt(int position) {
        return names[position];
    }

    /**
     * peek, setIndexAt and incrementIndex need at least one pushed entry.
     */
    public String peek() {
        return names[(depth - 1)];
    }

    public void setIndexAt(int index) {
        indices[(depth - 1)] = index;
    }

    public void incrementIndex() {
        indices[(depth - 1)] += 1;
    }

    public int size() {
        return depth;
    }

    /**
     * Example: push("a"), push(""), pop(), push("") leaves counts[1] at 2, so the path is
     * "/a/[2]".
     */
    public String toPath() {
        String str = "";
        for (int i = 0; i < depth; i++) {
            if (names[i].length() > 0) {
                str = str + "/" + names[i];
            } else {
                str = str + "/[" + counts[i] + "]";
            }
        }
        return str;
    }
}
