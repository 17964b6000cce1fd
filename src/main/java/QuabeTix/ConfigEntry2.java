/*
 * Wraps a configuration string and classifies it once, at construction, as bracketed, plain or
 * neither.
 */
package QuabeTix;

class ConfigEntry2 extends BaseRecord2 {
	private String text = "";
	private int kind = 5;

	public ConfigEntry2(String input, boolean allowPlainText) {
		text = input;
		kind = classify(input, allowPlainText);
	}

	public String getText() {
		return text;
	}

	public boolean isBracketed() {
		return kind == 1;
	}

	public boolean isPlain() {
		return kind == 0;
	}

	private static int classify(String input, boolean allowPlainText) {
		// 91 and 93 are '[' and ']'. "[a]" gives 1, while "x" gives 0 if plain text is allowed and
		// 2 if not.
		if (!StringUtil.isNullOrEmpty(input) && input.charAt(0) == 91 && input.indexOf(93) > 0) {
			return 1;
		} else {
			return !allowPlainText ? 2 : 0;
		}
	}
}
