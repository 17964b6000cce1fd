/*
 * Splits one configuration line of the form name[bracket]=value into its parts and converts the
 * value on demand to boolean, int or long. The constructor does all the splitting once; only
 * getIndex parses lazily, from the bracket text. Conversion failures throw ProtocolException with
 * code 202 naming the entry.
 */
package QuabeTix;

public class ConfigEntry {
    private String name = "";
    private String value = "";
    private boolean nameOnly = false;
    private int index = -1;
    private String bracketValue = "";

    /**
     * Null or empty input leaves the defaults: empty name and value, not name-only, index -1.
     */
    public ConfigEntry(String value, boolean handleEscapeCharacters) {
        int nbPos;
        if (value == null || value.length() == 0) {
            return;
        }
        // Only the first '=' splits, so a=b=c gives name a and value b=c; a line ending in '='
        // keeps the value empty.
        int ptr = value.indexOf("=");
        if (ptr == -1) {
            this.nameOnly = true;
            this.name = value.trim();
        } else {
            this.name = value.substring(0, ptr).trim();
            if (ptr < value.length() - 1) {
                this.value = value.substring(ptr + 1).trim();
            }
            // A leading double quote is removed, and a trailing one only if present; escapes are
            // processed only in quoted values.
            if (this.value.startsWith("\"")) {
                int length = this.value.length();
                this.value = this.value.substring(1, this.value.charAt(length + (-1)) == '\"' ? length - 1 : length);
                if (handleEscapeCharacters) {
                    StringBuffer val = new StringBuffer();
                    int i = 0;
                    while (i < this.value.length()) {
                        // A backslash before r, n or t gives that control character, before any
                        // other character gives that character, and at the very end stays a
                        // backslash; so a\tb becomes a, tab, b.
                        if (this.value.charAt(i) == '\\' && (nbPos = i + 1) < this.value.length()) {
                            if (this.value.charAt(nbPos) == 'r') {
                                val.append('\r');
                            } else if (this.value.charAt(nbPos) == 'n') {
                                val.append('\n');
                            } else if (this.value.charAt(nbPos) == 't') {
                                val.append('\t');
                            } else {
                                val.append(this.value.charAt(nbPos));
                            }
                            i = nbPos;
                        } else {
                            val.append(this.value.charAt(i));
                        }
                        i++;
                    }
                    this.value = val.toString();
                }
            }
        }
        // The first bracketed part is cut from the name and trimmed, so "port[ 2 ]x" gives name
        // portx and bracket value 2; without a closing bracket everything after "[" becomes the
        // bracket value.
        int opos = this.name.indexOf("[");
        if (opos != -1) {
            int cpos = this.name.indexOf("]", opos);
            if (cpos < 0) {
                cpos = this.name.length();
            }
            if (cpos != opos) {
                this.bracketValue = this.name.substring(opos + 1, cpos).trim();
            }
            this.name = this.name.substring(0, opos) + (cpos != this.name.length() ? this.name.substring(cpos + 1) : "");
        }
    }

    public ConfigEntry(String value) {
        this(value, false);
    }

    /**
     * Parsed and cached on first use; when parsing fails, as for an empty bracket, the index stays
     * -1 and is retried on each call.
     */
    public int getIndex() {
        if (this.index < 0) {
            try {
                this.index = Integer.parseInt(this.bracketValue);
            } catch (Exception e) {
            }
        }
        return this.index;
    }

    public String getBracketValue() {
        return this.bracketValue;
    }

    public boolean isNameOnly() {
        return this.nameOnly;
    }

    public boolean matchesName(String name) {
        return StringUtil.equalsIgnoreCase(this.name, name);
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public String getRawValue() {
        return this.value;
    }

    /**
     * Case and surrounding spaces are ignored; any other text, including an empty value, throws.
     */
    public boolean getBoolean() throws ProtocolException {
        String lcase = this.value.toLowerCase().trim();
        if (lcase.equals("1") || lcase.equals("yes") || lcase.equals("true")) {
            return true;
        }
        if (lcase.equals("0") || lcase.equals("no") || lcase.equals("false")) {
            return false;
        }
        throw new ProtocolException(202, "Error parsing boolean value \"" + this.name + "\": [" + this.value + "]");
    }

    /**
     * Boolean words map to 1 and 0 first; a 0x prefix parses the rest as hex, and the cast keeps
     * only the low 32 bits of that long.
     */
    public int getInteger() throws ProtocolException {
        int int_val;
        long long_val;
        String lcase = this.value.toLowerCase().trim();
        if (lcase.equals("1") || lcase.equals("yes") || lcase.equals("true")) {
            return 1;
        }
        if (lcase.equals("0") || lcase.equals("no") || lcase.equals("false")) {
            return 0;
        }
        try {
            if (lcase.startsWith("0x")) {
                long_val = StringUtil.parseHex(lcase.substring(2));
                int_val = (int) long_val;
            } else {
                int_val = Integer.parseInt(lcase);
            }
            return int_val;
        } catch (Exception e) {
            throw new ProtocolException(202, "Error parsing integer value \"" + this.name + "\": [" + this.value + "]");
        }
    }

    /**
     * Unlike getInteger, boolean words are rejected here; only decimal or 0x-prefixed hex parses.
     */
    public long getLong() throws ProtocolException {
        long long_val;
        String lcase = this.value.toLowerCase().trim();
        try {
            if (lcase.startsWith("0x")) {
                long_val = StringUtil.parseHexLong(lcase.substring(2));
            } else {
                long_val = Long.parseLong(lcase);
            }
            return long_val;
        } catch (Exception e) {
            throw new ProtocolException(202, "Error parsing long value \"" + this.name + "\": [" + this.value + "]");
        }
    }
}
