/*
 * Splits dotted and bracketed path strings into tokens and hands them out one at a time. setPath
 * tokenizes the whole string up front and resets the cursor; nextToken and hasMoreTokens then walk
 * the stored list. isXPath is a separate static test of whether a string has this dotted or
 * bracketed form rather than a slash path.
 */
package QuabeTix;

import java.util.Vector;

/**
 * Splits XPath expressions into searchable nodes.
 */
class PathTokenizer {
    /**
     * Null until setPath is called; nextToken returns null in that state.
     */
    private Vector<String> tokens = null;
    private int position = 0;

    public void setPath(String pPath) {
        tokens = tokenize(pPath);
        position = 0;
    }

    public String nextToken() {
        // Returns null once all tokens have been handed out.
        if (tokens != null && hasMoreTokens()) {
            return tokens.get(position++);
        } else {
            return null;
        }
    }

    public boolean hasMoreTokens() {
        return tokens != null && position < tokens.size();
    }

    public static boolean isXPath(String pPath) {
        if (StringUtil.isNullOrEmpty(pPath)) {
            return false;
        }
        // A leading $ always counts, and a leading / never does; both are checked before the
        // bracket and dot rules.
        if (pPath.charAt(0) == '$') {
            return true;
        }
        if (pPath.charAt(0) == '/') {
            return false;
        }
        // A quoted bracket pair anywhere in the string is enough.
        if (pPath.indexOf("['") >= 0 && pPath.indexOf("']") > 0) {
            return true;
        }
        int i = pPath.indexOf('.');
        // Only the first dot is examined. "a.b" is true, while "a..b", "a./b", "a." and ".b" are
        // false.
        if (i > 0 && pPath.length() > i + 1 && pPath.charAt(i + 1) != '.' && pPath.charAt(i + 1) != '/') {
            return true;
        }
        return false;
    }

    /**
     * Produces the text between separators, ".." for a double dot, unquoted bracket groups kept
     * whole, and quoted bracket contents without brackets or quotes. Example: "a.b['c'].d" gives
     * "a", "b", "c", "d"; "a[0]" gives "a", "[0]"; "a..b" gives "a", "..", "b".
     */
    private static Vector<String> tokenize(String pPath) {
        Vector<String> pTokens = new Vector<>();
        int nLen = pPath.length();

        if (nLen <= 0) {
            return pTokens;
        }

        // save '.', '..', '[', and '[']' tokens
        // Also, save text string between '[' and '[']'
        char nPrev = '0';
        char n;
        int x = 0;
        for (int i = 0; i < nLen; ++i) {
            n = pPath.charAt(i);
            // Quoted text is skipped whole, so dots and brackets inside quotes do not split it.
            // nPrev is left as the quote character, which the ']' branch uses to strip the
            // brackets and quotes.
            if (n == '\'') {
                for (int l = i + 1; l < nLen; ++l) {
                    if (pPath.charAt(l) == '\'') {
                        i = l;
                        break;
                    }
                }
            } else if (n == '.') {
                // A dot directly after a dot emits ".."; the text before the first dot was already
                // emitted.
                if (nPrev == '.') {
                    pTokens.add("..");
                } else {
                    if (i - x > 0) {
                        pTokens.add(StringUtil.substring(pPath, x, i));
                    }
                }
                x = i + 1;
            } else if (n == '[') {
                if (i - x > 0) {
                    pTokens.add(StringUtil.substring(pPath, x, i));
                }
                // x stays on the '[' itself, so an unquoted group keeps its brackets when ']' is
                // reached.
                x = i;
            } else if (n == ']') {
                if (nPrev == '\'') {
                    pTokens.add(StringUtil.substring(pPath, x + 2, i - 1));
                } else {
                    pTokens.add(StringUtil.substring(pPath, x, i + 1));
                }
                x = i + 1;
            }
            nPrev = n;
        }

        // Adds any text after the last separator, such as "d" in "a.b.d".
        if (x < nLen) {
            pTokens.add(StringUtil.dropFirst(pPath, x));
        }
        return pTokens;
    }


}
