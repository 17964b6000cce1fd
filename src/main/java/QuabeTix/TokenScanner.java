/*
 * Splits text on a delimiter string one token at a time. tokenEnd remembers where the last token
 * stopped, and remainder returns the unread rest without moving the scan on.
 */
package QuabeTix;

@SuppressWarnings("WeakerAccess")
class TokenScanner {
    private int tokenStart;
    private int tokenEnd = -1;
    private String text;
    private String delimiter;

    TokenScanner(String text, String delimiter) {
        // A null text or delimiter is treated as empty.
        this.text = text == null? "" : text;
        this.delimiter = delimiter == null? "" : delimiter;
    }

    String nextToken() {
        // The scan resumes just past the whole of the last delimiter found.
        tokenStart = nextStart();
        if (tokenStart < text.length()) {
            tokenEnd = text.indexOf(delimiter, tokenStart);
            if (tokenEnd == -1) {
                tokenEnd = text.length();
            }

            return text.substring(tokenStart, tokenEnd);
        }
        else {
            // Past the end the scanner keeps returning "", which cannot be told apart from an
            // empty token.
            return "";
        }
    }

    String remainder() {
        if (nextStart() < text.length()) {
            return text.substring(nextStart());
        }
        else {
            return "";
        }
    }

    private int nextStart() {
        // Example: on "a,,b" with ",", the tokens are "a", then "" (starting at 2), then "b". With
        // an empty delimiter, each token is empty and the scan advances one character.
        return tokenEnd < 0 ? 0 : tokenEnd + Math.max(1, delimiter.length());
    }
}
