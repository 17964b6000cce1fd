/*
 * Turns a parenthesized filter string into nested DerEncoder output. build parses once and caches:
 * parseSetFilter reads the opening parenthesis and, for &, | or !, splits the remaining balanced
 * groups with nextSubFilter and builds each through its own parser over the same byte array; any
 * other group goes to parseItem, which tags an attribute comparison by its operator. Running off
 * the end of the array is reported as ProtocolException 335.
 */
package QuabeTix;

import java.io.ByteArrayOutputStream;

class FilterParser {
	private int position;
	private DerEncoder parsed = null;
	private byte bytes[];

	FilterParser(byte b[], int i) {
		bytes = b;
		position = i;
	}

	/**
	 * Skips spaces and tab-to-CR controls, returns null unless a group opens there, and otherwise
	 * moves position past the matching close so the caller's loop advances to the next group.
	 */
	private FilterParser nextSubFilter() throws ProtocolException {

		while ((char)bytes[position] == ' ' || ((char)bytes[position] >= '\t' && (char)bytes[position] <= '\r')) position++;
		if (bytes[position] != '(') return null;
		int level = 0;
		int startPos = position;
		do {
			if (position >= bytes.length) throw new ProtocolException(335, "Error in filter.");
			int c = bytes[position++];
			switch (c) {
				case '(':
					level++;
					break;
				case ')':
					level--;
					break;
				// A backslash skips the following byte, so an escaped parenthesis does not change
				// the depth.
				case '\\':
					position++;
					break;
				default:
			}
		} while (level > 0);
		return new FilterParser(bytes, startPos);
	}

	private void writeAttribute(DerEncoder enc, String hdr, String val) {
		// For cn:dn:rule the name is cn and the text after ":dn:" becomes the descriptor; without
		// ":dn" the text is split at the first colon.
		int pos = hdr.indexOf(":dn");
		boolean hasDn = (pos >= 0);
		String name;
		String descName;
		if (hasDn) {
			name = hdr.substring(0, pos);
			descName = (pos + 4 <= hdr.length()) ? hdr.substring(pos + 4) : "";
		} else {
			pos = hdr.indexOf(":");
			if (pos > -1) {
				name = hdr.substring(0, pos);
				descName = hdr.substring(pos + 1);
			} else {
				name = hdr;
				descName = "";
			}
		}
		if (descName.length() > 0) {
			enc.writeTagged(StringUtil.toBytes(descName), 129);
		}
		if (name.length() > 0) {
			enc.writeTagged(StringUtil.toBytes(name), 130);
		}
		enc.writeTagged(StringUtil.toBytes(val), 131);
		enc.writeBooleanWithTag(hasDn, 132);
		enc.setTag(169);
	}

	private DerEncoder parseItem() throws ProtocolException {
		int startPos = position;

		DerEncoder sub = new DerEncoder();
		final int NO_TAG = 0;
		int outerTag = NO_TAG;
		byte attrBytes[];

		try {
			// Leaves position on the first '='; the byte before it chooses the comparison, so for
			// cn>=x it is '>' and the attribute ends one byte earlier.
			for (; bytes[position] != '='; position++) ;

			int operator = bytes[position - 1];
			switch (operator) {
				case '<':
					outerTag = 166;
					break;
				case '>':
					outerTag = 165;
					break;
				case '~':
					outerTag = 168;
					break;
				case ':':
					// Extensible form: the value runs from after '=' to the first ')', and the
					// part before ':=' is split by writeAttribute.
					String attrDescr = StringUtil.bytesToString(bytes, startPos, position - 1 - startPos);
					String attrVal = StringUtil.bytesToString(bytes, position+1, (bytes.length -(position+1)));

					writeAttribute(sub, attrDescr, (attrVal.indexOf(")") > 0 ? attrVal.substring(0,attrVal.indexOf(")")) : attrVal));
					DerEncoder enc = new DerEncoder();
					enc.writeChild(sub);
					return enc;
				default:
					// No action
			}

			int finalOffset = position;
			if (outerTag != NO_TAG) {
				finalOffset--;
			}
			int attrLen = finalOffset - startPos;
			attrBytes = new byte[attrLen];
			System.arraycopy(bytes, startPos, attrBytes, 0, attrLen);
			sub.writeOctetString(attrBytes);
			position++;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DerEncoder strings = null;
			// Substring state machine over the value: for a*b*c, "a" is written with tag 128, "b"
			// with 129 and "c" with 130, all in one sequence under tag 164; a value of only *
			// gives tag 135 holding just the attribute.
			for (; ;) {
				int c = bytes[position++];
				if (c == '*') {
					switch (outerTag) {
						case NO_TAG:
							outerTag = 135;
							break;
						case 135:
							outerTag = 164;
							break;
						case 163:
							strings = new DerEncoder();
							strings.writeTagged(buf.toByteArray(), 128);
							outerTag = 164;
							break;
						case 164:
							byte sB[] = buf.toByteArray();
							if (sB.length > 0) strings.writeTagged(sB, 129);
							break;
						default:
							throw new ProtocolException(335, "Error in filter.");
					}
					buf = new ByteArrayOutputStream();
					continue;
				}
				if (c == ')') {
					switch (outerTag) {
						case 165:
						case 166:
						case 168:
						case 163:
							sub.writeOctetString(buf.toByteArray());
							break;
						case 164:
							byte b[] = buf.toByteArray();
							if (b.length > 0) strings.writeTagged(b, 130);
							strings.setSequenceTag();
							sub.writeChild(strings);
							break;
						case 135:
							DerEncoder enc = new DerEncoder();
							enc.writeTagged(attrBytes, outerTag);
							return enc;
					}
					sub.setTag(outerTag);
					return sub;
				}
				switch (outerTag) {
					case NO_TAG:
						outerTag = 163;
						break;
					case 135:
						strings = new DerEncoder();
						outerTag = 164;
						break;
					default:
						// No action
				}
				// A backslash before a hex digit decodes two characters as one byte; before
				// anything else it takes the next byte literally.
				if (c == '\\' && (	(bytes[position] >= '0' && bytes[position] <= '9') ||
									(bytes[position] >= 'A' && bytes[position] <= 'F') ||
									(bytes[position] >= 'a' && bytes[position] <= 'f'))) {
					c = MultiFormatCodec.hexDecodeByte(bytes, position);
					position += 2;
				} else {
					if (c == '\\') {
						c = bytes[position++];
					}
				}
				buf.write(c);
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new ProtocolException(335, "Error in filter: " + ProtocolException.describe(ex));
		}
	}

	private void parseSetFilter() throws ProtocolException {
		try {
			if (bytes[position++] != '(') {
				throw(new ProtocolException(335, "Error in filter."));
			}
			int f;
			parsed = new DerEncoder();
			// Any byte other than &, ! or | means the group holds a single comparison, written as
			// the only child.
			switch (bytes[position]) {
				case '&':
					f = 160;
					break;
				case '!':
					f = 162;
					break;
				case '|':
					f = 161;
					break;
				default:
					parsed.writeChild(parseItem());
					return;
			}
			position++;

			FilterParser next;
			while ((next = nextSubFilter()) != null) {
				parsed.writeChild(next.build());
			}

			parsed.setTag(f);
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new ProtocolException(335, "Error in filter: " + ProtocolException.describe(ex));
		}
	}

	DerEncoder build() throws ProtocolException {
		if (parsed == null)
			parseSetFilter();
		return parsed;
	}

}
