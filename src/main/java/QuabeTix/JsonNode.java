/*
 * A node in a tree of named or indexed values; children form a doubly linked list (firstChild,
 * lastChild, previous, next) with a running childCount, and each node holds a text value in a
 * StringBuffer. Paths are built upward by recursing to the parent: toSlashPath gives the
 * "/a/b/[2]" style and toJsonPath the "$['a'][2]" style. Lookups go downward one token at a time:
 * resolveStep handles slash paths with 1-based brackets and "." or "..", and resolvePath handles
 * JSON-path tokens with 0-based brackets and "@" or "$". Both match names case-insensitively,
 * treat "*" as any name and understand last() and last()-n. A node found through a bracket has its
 * index field set, and that index appears in its path.
 */
package QuabeTix;

import java.util.StringTokenizer;
import java.util.Vector;

public class JsonNode extends BaseRecord2 {
    int position;
    private JsonNode previous;
    private JsonNode next;
    private JsonNode firstChild;
    private JsonNode lastChild;
    StringBuffer valueBuffer = new StringBuffer();
    boolean modified = false;
    private int childCount = 0;
    private String name = "";
    /**
     * Stays 0 until a bracketed lookup sets it; unnamed nodes print it as their path segment.
     */
    private int index = 0;
    private int depth = 0;
    private JsonNode parent;
    int ordinal;
    int ordinalCopy;

    public JsonNode() {
    }

    public JsonNode(JsonNode jsonNode, String str, int i) {
        this.name = str;
        this.parent = jsonNode;
        // ordinal and ordinalCopy both start from the same value; copyChildren carries only
        // ordinal into its copies.
        this.ordinal = i;
        this.ordinalCopy = i;
    }

    public JsonNode(JsonNode jsonNode, int i) {
        this(jsonNode, "", i);
    }

    public int getDepth() {
        return this.depth;
    }

    public void setDepth(int i) {
        this.depth = i;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String str) {
        this.name = str;
    }

    private String nameOrIndex() {
        if (this.name.length() > 0) {
            return this.name;
        }
        return "[" + this.index + "]";
    }

    public String formatPath(boolean z) {
        return z ? toJsonPath() : toSlashPath();
    }

    /**
     * Recurses up to the root. Example: a node "b" under "a" under an unnamed root with index 0
     * gives "/[0]/a/b".
     */
    public String toSlashPath() {
        String str;
        JsonNode jsonNode = this.parent;
        if (jsonNode != null) {
            str = jsonNode.toSlashPath();
        } else {
            str = "";
        }
        return str + "/" + nameOrIndex();
    }

    private String bracketSegment() {
        // A node named "json" stands for the root "$", so a child "b" of it prints as "$['b']".
        if (this.name.length() <= 0) {
            return "[" + this.index + "]";
        } else if (this.name.equals("json")) {
            return "$";
        } else {
            return "['" + this.name + "']";
        }
    }

    public String toJsonPath() {
        String str;
        JsonNode jsonNode = this.parent;
        if (jsonNode != null) {
            str = jsonNode.toJsonPath();
        } else {
            str = "";
        }
        return str + bracketSegment();
    }

    public JsonNode getFirstChild() {
        return this.firstChild;
    }

    public JsonNode getNext() {
        return this.next;
    }

    public JsonNode getParent() {
        return this.parent;
    }

    public int getChildCount() {
        return this.childCount;
    }

    /**
     * Each copy is detached, with a null parent, and carries only the name, ordinal and value;
     * grandchildren and sibling links are not copied.
     */
    public Vector copyChildren() {
        Vector vector = new Vector(this.childCount);
        if (this.firstChild != null) {
            JsonNode jsonNode = this.firstChild;
            while (jsonNode != null) {
                JsonNode copy = new JsonNode(null, jsonNode.name, jsonNode.ordinal);
                copy.setValue(jsonNode.getValue());
                vector.add(copy);
                jsonNode = jsonNode.next;
            }
        }
        return vector;
    }

    public JsonNode findByPath(String str) {
        // StringTokenizer skips empty tokens, so a leading or doubled '/' adds no step; an empty
        // path makes the first nextToken throw NoSuchElementException.
        return resolve(new StringTokenizer(str, "/"));
    }

    public JsonNode resolve(StringTokenizer stringTokenizer) {
        return resolveStep(stringTokenizer, false, false);
    }

    /**
     * Resolves one slash path step and recurses on the rest. Numeric brackets are 1-based among
     * matching children; zeroBased moves them up by one. When atRoot is set only [1] is accepted
     * and the node itself is tried first.
     */
    public JsonNode resolveStep(StringTokenizer stringTokenizer, boolean atRoot, boolean zeroBased) {
        JsonNode jsonNode = null;
        String nextToken = stringTokenizer.nextToken();
        if (nextToken.equals(".")) {
            jsonNode = this;
        } else if (nextToken.equals("..")) {
            jsonNode = this.parent;
        } else {
            String[] strArr = {""};
            // extractIndex leaves the bare name in nextToken and the bracket text in str; a token
            // without a bracket leaves str empty.
            nextToken = extractIndex(nextToken, strArr);
            String str = strArr[0];
            if (str.length() > 0 && this.firstChild != null) {
                if (isNumeric(str)) {
                    int parseIndex = parseIndex(str);
                    if (zeroBased) {
                        parseIndex++;
                    }
                    // The range is checked against all children, not just matching ones, so a
                    // valid index can still walk past the end and give null.
                    if (parseIndex < 1 || parseIndex > this.childCount) {
                        return null;
                    }
                    if (atRoot) {
                        if (parseIndex != 1) {
                            return null;
                        }
                    } else {
                        // Counts down once for each matching child and stops when the count
                        // reaches 0, so "item[2]" stops at the second child named item.
                        jsonNode = this.firstChild;
                        while (jsonNode != null) {
                            if (jsonNode.matches(nextToken)) {
                                parseIndex--;
                            }
                            if (parseIndex == 0) {
                                break;
                            }
                            jsonNode = jsonNode.next;
                        }
                        if (jsonNode != null) {
                            // index is set to the bracket number as written, not the value after
                            // the zeroBased shift.
                            jsonNode.index = parseIndex(str);
                        }
                    }
                } else if (str.startsWith("last()")) {
                    int i = 0;
                    // 45 is the character '-', as in "last()-n".
                    int indexOf = str.indexOf(45);
                    if (indexOf > -1) {
                        String trim = str.substring(indexOf + 1).trim();
                        if (!isNumeric(trim)) {
                            return null;
                        }
                        i = parseIndex(trim);
                    }
                    // walk backwards from the last child
                    jsonNode = this.lastChild;
                    // i2 is childCount minus n, counted over all children, not just matching ones.
                    // Example: 5 children and last()-1 give 4.
                    int i2 = jsonNode.parent.childCount - i;
                    // Walks backwards, skipping n matching children, so last()-1 stops on the
                    // second-to-last match. If there are too few matches, the walk runs off the
                    // front and the step yields null.
                    while (jsonNode != null) {
                        if (jsonNode.matches(nextToken)) {
                            if (i == 0) {
                                break;
                            }
                            i--;
                        }
                        jsonNode = jsonNode.previous;
                    }
                    if (jsonNode != null) {
                        jsonNode.index = i2;
                    }
                } else {
                    // Bracket text that is neither a number nor last() makes the step fail.
                    return null;
                }
            } else if (!atRoot) {
                // Without a bracket, the first child whose name matches is taken; this is skipped
                // at root, where only the check below applies.
                jsonNode = this.firstChild;
                while (jsonNode != null && !jsonNode.matches(nextToken)) {
                    jsonNode = jsonNode.next;
                }
            }
        }
        // At root, the node itself is chosen when its own name matches the token, replacing
        // anything chosen above.
        if (atRoot && matches(nextToken)) {
            jsonNode = this;
        }
        // The walk ends at the last token or at a failed step; deeper steps always recurse with
        // atRoot off.
        if (!stringTokenizer.hasMoreTokens() || jsonNode == null) {
            return jsonNode;
        }
        return jsonNode.resolveStep(stringTokenizer, false, zeroBased);
    }

    public JsonNode resolvePath(PathTokenizer pathTokenizer) {
        JsonNode jsonNode = null;
        String nextToken = pathTokenizer.nextToken();
        // "@" and "$" both mean the current node, and a ".." token ends the lookup with null.
        if (nextToken.equals("@") || nextToken.equals("$")) {
            jsonNode = this;
        } else if (nextToken.equals("..")) {
            return null;
        } else {
            int parseIndex = 0;
            String[] strArr = {""};
            String extractIndex = extractIndex(nextToken, strArr);
            String str = strArr[0];
            if (str.length() > 0 && this.firstChild != null) {
                if (isNumeric(str)) {
                    int parseIndex2 = parseIndex(str);
                    // Brackets here are 0-based, checked against all children: with 3 children,
                    // [0] to [2] pass.
                    if (parseIndex2 < 0 || parseIndex2 >= this.childCount) {
                        return null;
                    }
                    jsonNode = this.firstChild;
                    // Counts down for each matching child and stops once the count drops below
                    // zero, so "[1]" picks the second match.
                    while (jsonNode != null) {
                        if (jsonNode.matches(extractIndex)) {
                            parseIndex2--;
                        }
                        if (parseIndex2 < 0) {
                            break;
                        }
                        jsonNode = jsonNode.next;
                    }
                    if (jsonNode != null) {
                        jsonNode.index = parseIndex(str);
                    }
                } else if (str.startsWith("last()")) {
                    int indexOf = str.indexOf("-");
                    if (indexOf > -1) {
                        String trim = str.substring(indexOf + 1).trim();
                        if (!isNumeric(trim)) {
                            return null;
                        }
                        parseIndex = parseIndex(trim);
                    }
                    // walk backwards from the last child
                    jsonNode = this.lastChild;
                    // Same backward walk as in resolveStep; the index set is childCount minus n.
                    int i = jsonNode.parent.childCount - parseIndex;
                    while (jsonNode != null) {
                        if (jsonNode.matches(extractIndex)) {
                            if (parseIndex == 0) {
                                break;
                            }
                            parseIndex--;
                        }
                        jsonNode = jsonNode.previous;
                    }
                    if (jsonNode != null) {
                        jsonNode.index = i;
                    }
                } else {
                    return null;
                }
            } else {
                jsonNode = this.firstChild;
                while (jsonNode != null && !jsonNode.matches(extractIndex)) {
                    jsonNode = jsonNode.next;
                }
            }
        }
        if (!pathTokenizer.hasMoreTokens() || jsonNode == null) {
            return jsonNode;
        }
        return jsonNode.resolvePath(pathTokenizer);
    }

    /**
     * An empty token or "*" matches any node; names are compared case-insensitively.
     */
    public boolean matches(String str) {
        return str.length() == 0 || str.equals("*") || this.name.equalsIgnoreCase(str);
    }

    // Splits "name[index]" into the name (returned) and the bracket content (strArr[0]); "\[", "\]" and "\\" are escapes.
    private static String extractIndex(String str, String[] strArr) {
        // With a backslash present, the string is scanned one character at a time so escapes are
        // removed from the name. Example: a\[b\][2] gives the name "a[b]" and the bracket text
        // "2".
        if (str.contains("\\")) {
            StringBuffer stringBuffer = new StringBuffer();
            int i = 0;
            while (i < str.length()) {
                char charAt = str.charAt(i);
                if (charAt == '\\' && i + 1 < str.length()) {
                    char charAt2 = str.charAt(i + 1);
                    if (charAt2 == '[' || charAt2 == ']' || charAt2 == '\\') {
                        i++;
                        stringBuffer.append(str.charAt(i));
                        i++;
                        continue;
                    }
                }
                if (charAt == '[') {
                    int indexOf = str.indexOf("]", i);
                    // A '[' with no later ']' is kept as an ordinary character.
                    if (indexOf > i) {
                        strArr[0] = str.substring(i + 1, indexOf);
                        return stringBuffer.toString();
                    }
                }
                stringBuffer.append(charAt);
                i++;
            }
            return stringBuffer.toString();
        } else if (!str.contains("[")) {
            return str;
        } else {
            // Only the first bracket pair counts, and any text after ']' is dropped: "x[3]y" gives
            // "x" and "3". An unclosed '[' leaves the token whole.
            int indexOf2 = str.indexOf("[");
            int indexOf3 = str.indexOf("]", indexOf2);
            if (indexOf3 <= indexOf2) {
                return str;
            }
            strArr[0] = str.substring(indexOf2 + 1, indexOf3);
            return str.substring(0, indexOf2);
        }
    }

    private static boolean isNumeric(String str) {
        // An empty string counts as numeric, so "last()-" with nothing after the dash acts as
        // last().
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static int parseIndex(String str) {
        int i = 0;
        for (int i2 = 0; i2 < str.length(); i2++) {
            // Accumulates decimal digits: "12" gives (0*10+1)*10+2 = 12.
            i = (i * 10) + (str.charAt(i2) - '0');
        }
        return i;
    }

    public void appendChild(JsonNode jsonNode) {
        // The parent is set here because insertAfter only links the node and bumps childCount.
        jsonNode.parent = this;
        insertAfter(this.lastChild, jsonNode);
    }

    public boolean insertRelative(JsonNode node, int position) {
        // Positions 0 and 1 insert before and after this node among its siblings and return false
        // when there is no parent. Position 2 makes the node the first child, and 3 makes it the
        // last. Any other value links nothing, sets the parent to this and still returns true.
        node.parent = (position == 0 || position == 1) ? this.parent : this;
        switch (position) {
            case 0:
                if (this.parent == null) {
                    return false;
                }
                // A null previous falls through to prependChild in insertAfter, so the node still
                // lands just before this one.
                this.parent.insertAfter(this.previous, node);
                break;
            case 1:
                if (this.parent == null) {
                    return false;
                }
                this.parent.insertAfter(this, node);
                break;
            case 2:
                // prependChild does not count the node, so the count is bumped here.
                this.childCount++;
                prependChild(node);
                break;
            case 3:
                insertAfter(this.lastChild, node);
                break;
        }
        return true;
    }

    /**
     * A null anchor or an empty list puts the node first. Otherwise it is spliced in after the
     * anchor and becomes lastChild when the anchor was last. childCount rises in every case.
     */
    private void insertAfter(JsonNode anchor, JsonNode node) {
        this.childCount++;
        if (this.firstChild == null || this.lastChild == null || anchor == null) {
            prependChild(node);
            return;
        }
        JsonNode oldNext = anchor.next;
        anchor.next = node;
        node.previous = anchor;
        node.next = oldNext;
        if (oldNext == null) {
            this.lastChild = node;
        } else {
            oldNext.previous = node;
        }
    }

    /**
     * Leaves childCount to its callers.
     */
    private void prependChild(JsonNode jsonNode) {
        if (this.firstChild == null) {
            this.lastChild = jsonNode;
            this.firstChild = jsonNode;
            jsonNode.next = null;
            jsonNode.previous = null;
            return;
        }
        jsonNode.next = this.firstChild;
        this.firstChild.previous = jsonNode;
        this.firstChild = jsonNode;
    }

    /**
     * Drops the whole child list at once; the detached children keep their own parent and sibling
     * links.
     */
    public void clear() {
        this.childCount = 0;
        this.firstChild = null;
        this.lastChild = null;
    }

    public void removeChild(JsonNode child) {
        // Unlinks the child only when this node is its parent; the removed child's own previous,
        // next and parent fields are left as they were.
        if (child.parent == this) {
            this.childCount--;
            JsonNode before = child.previous;
            JsonNode after = child.next;
            if (before == null) {
                this.firstChild = after;
            } else {
                before.next = after;
            }
            if (after == null) {
                this.lastChild = before;
            } else {
                after.previous = before;
            }
        }
    }

    public JsonNode findChild(String nodeName) {
        JsonNode child = this.firstChild;
        while (child != null) {
            if (child.matches(nodeName)) {
                return child;
            }
            child = child.next;
        }
        return null;
    }

    /**
     * Walks from the first child: childAt(0) returns firstChild and childAt(2) the third child.
     * Past the end the result is null, and a negative i also returns firstChild.
     */
    public JsonNode childAt(int i) {
        JsonNode jsonNode = this.firstChild;
        while (true) {
            int i2 = i - 1;
            if (i <= 0 || jsonNode == null) {
                return jsonNode;
            }
            jsonNode = jsonNode.next;
            i = i2;
        }
    }

    public String getValue() {
        return this.valueBuffer.toString();
    }

    public void setValue(String str) {
        this.valueBuffer.setLength(0);
        this.valueBuffer.append(str);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
