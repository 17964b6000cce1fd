/*
 * Parses separator-delimited name=value lists into NameValuePair objects, keeping quoted
 * separators inside values. A name ending in * marks its value as charset'language'percent-escaped
 * text. A name containing *0 starts a run whose following pairs with the same prefix are appended
 * to it and removed. Encoded values are decoded last, and containsName and findValue match names
 * ignoring case.
 */
package QuabeTix;

import java.util.Vector;

class NameValuePair {
	private String name = "";
	private String value = "";
	private String language;
	private String charset;
	private boolean encoded = false;

	/**
	 * Trimming runs before unquoting, and at most one quote is removed from each end. A lone quote
	 * character is removed once.
	 */
	private static String trimAndUnquote(char[] chars, int start, int limit,
			boolean trim, boolean unquote) {
		if (trim) {
			while (start < chars.length && Character.isWhitespace(chars[start])) {
				start++;
			}
			while (limit > start && Character.isWhitespace(chars[limit - 1])) {
				limit--;
			}
		}
		if (unquote) {
			if (start < limit && chars[start] == '"')
				start++;
			if (start < limit && chars[limit - 1] == '"')
				limit--;
		}
		return new String(chars, start, limit - start);
	}

	public static Vector parse(String line) throws ProtocolException {
		return parseWithSeparator(line, ';');
	}

	private static String decodeWithCharset(String input, String charset,
			String language) {
		// The two bytes after each % become one byte through hexDecodeByte, and other bytes pass
		// through unchanged. The collected bytes are then decoded with charset; language is not
		// used.
		byte[] inputB = StringUtil.toBytes(input);
		ByteBuilder mimeMessage = new ByteBuilder();
		mimeMessage.setEncoding(charset);
		int index = 0;
		while (index < inputB.length) {
			byte currentB = inputB[index++];
			if (currentB == (byte) '%') {
				currentB = MultiFormatCodec.hexDecodeByte(inputB, index);
				index += 2;
			}
			mimeMessage.appendByte(currentB);
		}
		return mimeMessage.decode();
	}

	public static Vector parseWithSeparator(String line, char separator)
			throws ProtocolException {
		Vector list = new Vector();
		int index = 0;
		char[] chars = new char[] {};
		if (line != null && line.length() > 0) {
			chars = line.toCharArray();
		}
		String pendingName = "";
		final int INITIAL = 0;
		final int NAME = 1;
		int state = INITIAL;
		int tokenStart = 0;
		int tokenLimit = 0;
		boolean quoted = false;
		for (index = 0; index < chars.length; index++) {
			char current = chars[index];
			switch (state) {
			case INITIAL:
				// A name runs up to '='. A ';' seen before any '=' discards the text before it,
				// and this check always uses ';', whatever the separator.
				if (current == '=') {
					tokenLimit = index;
					pendingName = trimAndUnquote(chars, tokenStart, tokenLimit, true,
							false);
					tokenStart = index + 1;
					state = NAME;
				} else if (current == ';') {
					tokenStart = index + 1;
				}
				break;
			case NAME:
				// Quote characters toggle quoting so separators inside them stay in the value. No
				// escape for a quote is recognised.
				if (current == '"') {
					quoted = !quoted;
				} else if (current == separator && !quoted) {
					tokenLimit = index;
					String value = trimAndUnquote(chars, tokenStart,
							tokenLimit, true, true);
					list.addElement(new NameValuePair(pendingName, value));
					tokenStart = index + 1;
					state = INITIAL;
				}
			}
		}
		// The last value needs no trailing separator. A trailing name without '=' is dropped.
		if (state == NAME) {
			tokenLimit = index;
			String value = trimAndUnquote(chars, tokenStart, tokenLimit, true,
					true);
			list.addElement(new NameValuePair(pendingName, value));
		}

		String splitPrefix = "";
		NameValuePair splitRoot = null;
		for (int i = 0; i < list.size(); i++) {
			NameValuePair pair = ((NameValuePair) list.elementAt(i));
			String name = pair.getName();
			String value = pair.getValue();
			// A name such as title*0* starts a run: splitPrefix becomes "title*" and the name is
			// cut to "title".
			int splitIndex = name.indexOf("*0");
			if (splitIndex > 0) {
				splitPrefix = name.substring(0, splitIndex + 1);
				pair.setName(name.substring(0, splitIndex));
				splitRoot = pair;
			}
			if (name.endsWith("*")) {
				if (splitIndex < 0)
					pair.setName(name.substring(0, name.length() - 1));
				int charsetLimit = value.indexOf('\'', 0);
				int languageLimit = value.indexOf('\'', charsetLimit + 1);
				// The value is split into charset, language and text only when a nonempty charset
				// precedes the first quote. Otherwise the whole value is kept, but it is still
				// marked encoded.
				if (charsetLimit > 0 && languageLimit > charsetLimit) {
					String charset = value.substring(0, charsetLimit);
					String language = value.substring(charsetLimit+1, languageLimit);
					value = value.substring(languageLimit + 1);
					pair.charset = charset;
					pair.language = language;
				}
				pair.encoded = true;
				pair.setValue(value);
			}
			// A matching continuation is appended to the root and removed, and i-- revisits the
			// slot now holding the next pair. A non-matching name ends the run, and i-- makes that
			// pair be examined again with no run active.
			if (splitRoot != null && splitIndex < 0) {
				if (name.startsWith(splitPrefix)) {
					splitRoot.setValue(splitRoot.getValue() + value);
					list.removeElementAt(i);
				} else {
					splitPrefix = "";
					splitRoot = null;
				}
				i--;
			}
		}
		// Decoding runs after joining, so escapes in continuation values are decoded with the
		// root's charset.
		for (int i = 0; i < list.size(); i++) {
			NameValuePair pair = ((NameValuePair) list.elementAt(i));
			if (pair.encoded) {
				pair.decode();
			}
		}

		return list;
	}

	public static boolean containsName(Vector list, String name) {
		for (int i = 0; i < list.size(); i++) {
			if (((NameValuePair) list.elementAt(i)).matchesName(name))
				return true;
		}
		return false;
	}

	public static String findValue(Vector list, String name) {
		for (int i = 0; i < list.size(); i++) {
			NameValuePair pair = ((NameValuePair) list.elementAt(i));
			if (pair.matchesName(name)) {
				return pair.getValue();
			}
		}
		// A missing name yields an empty string, not null, so absence and an empty value look
		// alike.
		return "";
	}

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public void setName(String value) {
		name = value;
	}

	public String getName() {
		return name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * test must be non-null.
	 */
	public boolean matchesName(String test) {
		return test.equalsIgnoreCase(name);
	}

	@Override
	public String toString() {
		return name + "=\"" + value + "\"";
	}

	private void decode() {
		if (!encoded)
			return;
		value = decodeWithCharset(value, this.charset, this.language);
	}
}
