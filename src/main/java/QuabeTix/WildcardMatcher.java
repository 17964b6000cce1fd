/*
 * Matches input against pattern by walking both char arrays with one index each. Each literal, ?
 * or bracket class consumes one input character. A * is handled by recursion that tries every
 * possible starting point for the rest of the pattern. matches and matchChars are case-sensitive
 * shortcuts into matchCharsIgnoreCase. Only literal characters honour ignoreCase; bracket classes
 * always compare exactly.
 */
package QuabeTix;

/**
 * Matches strings against a wildcard pattern.
 * Glob-style pattern matching. Supports:
 * * wildcards: any sequence of characters, including none, is matched.
 * ? wildcards: one character is matched.
 * [] expressions: a single character is matched against the characters contained.
 * Ranges are supported using [a-z] syntax.
 * \ escapes: match the following character directly.
 */
class WildcardMatcher {

    /**
     * Matches a pattern to the given input.
     *
     * @param input the string to match.
     * @param pattern the pattern of matches and wildcards.
     * @return true if the input string matches the pattern.
     */
    public static boolean matches(String input, String pattern) {
        // Both strings must be non-null; matching starts at index 0 of each.
        return matchChars(input.toCharArray(), 0, pattern.toCharArray(), 0);
    }

    /**
     * Matches a pattern to the given input, optionally ignoring case.
     *
     * @param input the string to match.
     * @param pattern the pattern of matches and wildcards.
     * @param ignoreCase specifies whether to perform a case-insenstive compare.
     * @return true if the input string matches the pattern.
     */
    public static boolean matchesIgnoreCase(String input, String pattern, boolean ignoreCase) {
        return matchCharsIgnoreCase(input.toCharArray(), 0, pattern.toCharArray(), 0, ignoreCase);
    }

    public static boolean matchChars(char[] input, int inputIndex, char[] pattern, int patternIndex) {
        return matchCharsIgnoreCase(input, inputIndex, pattern, patternIndex, false);
    }

    public static boolean matchCharsIgnoreCase(char[] input, int inputIndex, char[] pattern, int patternIndex, boolean ignoreCase) {
        while (true) {
            // At the end of the pattern, the match succeeds only if the input is also used up.
            if (pattern.length == patternIndex) {
                return input.length == inputIndex;
            }

            // Once the input is used up, only a * can still match, against the empty string; for
            // example, "ab" matches "ab*".
            if (input.length == inputIndex && pattern[patternIndex] != '*') {
                return false;
            }

            if (pattern[patternIndex] == '*') {
                ++patternIndex;
                // A trailing * matches whatever input remains.
                if (pattern.length == patternIndex) {
                    return true;
                }
                // Tries the rest of the pattern against ever shorter input suffixes, down to the
                // empty one. Example: "abc" against "*c" tries "abc" and "bc", then succeeds at
                // "c". Consecutive stars are handled by the recursive call.
                while (!matchCharsIgnoreCase(input, inputIndex, pattern, patternIndex, ignoreCase)) {
                    if (input.length == inputIndex) {
                        return false;
                    }
                    ++inputIndex;
                }

                // A successful recursive match is final, so the outer loop does not continue.
                return true;

            } else if (pattern[patternIndex] == '?') {
                // any single character matches
            } else if (pattern[patternIndex] == '[') {
                boolean match = false;
                // The class loop starts just after '[' and reads each class character in turn.
                for (++patternIndex; pattern[patternIndex] != ']' && pattern.length != patternIndex; ++patternIndex) {
                    if (pattern[patternIndex] == input[inputIndex]) {
                        match = true;
                    } else if (pattern[patternIndex + 1] == '-') {
                        if (pattern.length <= patternIndex + 2) {
                            return false;
                        }
                        if (pattern[patternIndex] <= input[inputIndex] && pattern[patternIndex + 2] >= input[inputIndex]) {
                            match = true;
                        } else if (pattern[patternIndex] >= input[inputIndex] && pattern[patternIndex + 2] <= input[inputIndex]) {
                            match = true;
                        } else {
                            // skip the rest of the range
                            patternIndex += 2;
                        }
                    }
                    if (match) {
                        // After a match, skips to the closing ']' so the shared increment at the
                        // bottom moves past it.
                        while (pattern[patternIndex] != ']') {
                            if (pattern.length == patternIndex) {
                                --patternIndex;
                                break;
                            }
                            ++patternIndex;
                        }
                        break;
                    }
                }
                // Fails when no character or range in the class matched.
                if (!match) {
                    return false;
                }

            } else {
                // A backslash makes the next pattern character literal, even *, ? or [; a trailing
                // backslash fails.
                if (pattern[patternIndex] == '\\') {
                    ++patternIndex;
                    if (pattern.length == patternIndex) {
                        return false;
                    }
                }
                char b1 = pattern[patternIndex];
                char b2 = input[inputIndex];

                if (ignoreCase) {
                    // Case folding uses Character.toUpperCase on each character.
                    b1 = Character.toUpperCase(b1);
                    b2 = Character.toUpperCase(b2);
                }
                if (b1 != b2) {
                    return false;
                }
            }
            // Both indexes advance one position after a literal, ? or class match.
            ++patternIndex;
            ++inputIndex;
        }
    }
}
