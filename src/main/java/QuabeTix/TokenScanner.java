package QuabeTix;

@SuppressWarnings("WeakerAccess")
class TokenScanner {
    private int tokenStart;
    private int tokenEnd = -1;
    private String text;
    private String delimiter;

    TokenScanner(String text, String delimiter) {
        this.text = text == null? "" : text;
        this.delimiter = delimiter == null? "" : delimiter;
    }

    String nextToken() {
        // The scan resumes one character past the last delimiter found. With a delimiter longer
        // than one character, the rest of that delimiter becomes part of the next token.
        tokenStart = tokenEnd + 1;
        if (tokenStart < text.length()) {
            tokenEnd = text.indexOf(delimiter, tokenStart);
            if (tokenEnd == -1) {
                tokenEnd = text.length();
            }

            return text.substring(tokenStart, tokenEnd);
        }
        else {
            // An empty string is returned both at the end of the text and for an empty token.
            return "";
        }
    }

    String remainder() {
        if (tokenEnd + 1 < text.length()) {
            return text.substring(tokenEnd + 1);
        }
        else {
            return "";
        }
    }
}
