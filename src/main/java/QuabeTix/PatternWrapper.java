/*
 * Compiles a regular expression once, mapping an option bit set to Pattern flags, and hands out
 * RegexMatcher objects over it; replaceFirstMatch is a one-shot helper built on them.
 */
package QuabeTix;

import java.util.regex.Pattern;

class PatternWrapper {
	private int flags;
	private Pattern pattern;

	public PatternWrapper(String pattern, int options) {
		this.pattern = null;
		this.flags = 0;

		// Option bits: 1 = dot matches newlines, 2 = multiline (only when bit
		// 1 is clear), 4 = case-insensitive.
		if ((options & 1) == 1) {
			// Options 3 sets only DOTALL, since the else branch skips the multiline bit; options 6
			// sets MULTILINE and CASE_INSENSITIVE.
			this.flags |= Pattern.DOTALL;
		} else if ((options & 2) == 2) {
			this.flags |= Pattern.MULTILINE;
		}

		if ((options & 4) == 4) {
			this.flags |= Pattern.CASE_INSENSITIVE;
		}

		this.pattern = Pattern.compile(pattern, this.flags);
	}

	public PatternWrapper(String pattern) {
		this(pattern, 0);
	}

	public RegexMatcher matcher(String input) {
		return new RegexMatcher(input, pattern.matcher(input));
	}

	public static String replaceFirstMatch(String input, String pattern, String replacement) {
		PatternWrapper pat = new PatternWrapper(pattern);
		RegexMatcher mat = pat.matcher(input);

		// With no match the input object itself is returned.
		if (!mat.hasMatch()) {
			return input;
		}

		return mat.replaceAll(replacement);
	}
}
