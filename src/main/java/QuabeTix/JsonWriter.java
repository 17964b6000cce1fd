/*
 * Builds JSON text in a buffer and returns it as UTF-8 bytes. The begin, end, name and value
 * methods share needsComma, which is set after a closed container or a value and cleared after an
 * opening bracket or a name, so commas appear only between siblings. writeTree turns a flat list
 * of slash-separated property paths into nested objects and arrays. It sorts the paths, then for
 * each entry closes the containers it no longer shares with the previous one and opens the new
 * ones before writing its value.
 */
package QuabeTix;

import java.util.Vector;

class JsonWriter extends BaseRecord2 {
	/**
	 * True when the next item needs a leading comma.
	 */
	private boolean needsComma = false;
	private ContentLines buffer = new ContentLines();

	public byte[] toBytes() {
		return StringUtil.encodeCharset(buffer.getText(), "UTF-8");
	}

	public void beginObject() {
		if (needsComma) {
			buffer.appendChar(',');
		}

		buffer.appendChar('{');
		needsComma = false;
	}

	public void endObject() {
		buffer.appendChar('}');
		needsComma = true;
	}

	public void beginArray() {
		if (needsComma) {
			buffer.appendChar(',');
		}

		buffer.appendChar('[');
		needsComma = false;
	}

	public void endArray() {
		buffer.appendChar(']');
		needsComma = true;
	}

	public void writeName(final String value) {
		if (needsComma) {
			buffer.appendChar(',');
		}

		needsComma = false;

		buffer.appendChar('"');
		buffer.append(escape(value));
		buffer.append("\":");
	}

	public void writeString(final String value) {
		writeToken(value, true);
	}

	/**
	 * textValue decides whether the value gets quotes. Quoted value text is escaped; unquoted text is
	 * written as given.
	 */
	public void writeToken(final String value, final boolean textValue) {
		if (needsComma) {
			buffer.appendChar(',');
		}

		if (textValue) {
			buffer.appendChar('"');
		}

		buffer.append(textValue ? escape(value) : value);

		if (textValue) {
			buffer.appendChar('"');
		}

		needsComma = true;
	}

	private static String escape(final String s) {
		if (s == null) {
			return s;
		}
		final StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else if (c < 0x20) {
				final String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int k = hex.length(); k < 4; k++) {
					sb.append('0');
				}
				sb.append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public byte[] writeTree(final Vector entries) {
		beginObject();

		if (entries.size() > 0) {
			// Sorting by name places paths that share a prefix next to each other, so each
			// container is opened once. The sort reorders the caller's Vector in place.
			sortSiblings(entries);
			final Vector curPath = new Vector();

			for (int i = 0; i < entries.size(); i++) {
				final PropertyValue entry = (PropertyValue)entries.get(i);
				syncPath(entry.name, curPath);
				switch (entry.type) {
				// these types are written without quotes
				case 0 :
				case 1 :
				case 3 :
				case 4 :
				case 5 :
					writeToken(entry.value, false);
					break;
				default :
					writeString(entry.value);
					break;
				}
			}

			// Closes open containers down to the first level; the outer object is closed after the
			// loop.
			while (curPath.size() > 1) {
				final ConfigEntry2 p = (ConfigEntry2)curPath.get(curPath.size() - 1);
				if (p.isBracketed()) {
					endArray();
				} else {
					if (p.isPlain()) {
						endObject();
					}
				}
				curPath.removeElementAt(curPath.size() - 1);
			}
		}

		endObject();
		return toBytes();
	}

	private void sortSiblings(final Vector toSort) {
		if ((null != toSort) && (toSort.size() > 1)) {
			// A bubble sort that moves smaller names forward. A pass with no swaps ends the sort,
			// and equal names keep their order.
			final int mi = toSort.size() - 1;
			for (int i = 0; i < mi; ++i) {
				boolean hasSwapped = false;
				for (int j = mi; j > i; --j) {
					final String left = ((PropertyValue)toSort.get(j)).name;
					final String right = ((PropertyValue)toSort.get(j - 1)).name;
					if (left.compareTo(right) < 0) {
						final Object o = toSort.get(j);
						toSort.removeElementAt(j);
						toSort.insertElementAt(o, j - 1);
						hasSwapped = true;
					}
				}

				if (! hasSwapped) {
					break;
				}
			}
		}
	}

	private void syncPath(final String name, final Vector curPath) {
		if (TextUtils.isNullOrEmpty(name)) {
			throw new ProtocolException(906, "Name cannot be empty.");
		}

		String nodeName = name;

		// A leading /json, in any letter case, is dropped before the path is split on slashes.
		if (nodeName.toLowerCase().startsWith("/json")) {
			nodeName = nodeName.substring(5);
		}

		final String[] newPath = StringUtil.split(nodeName, "/");

		int curLevel = 0;

		while (true) {
			// Counts the leading segments shared with the open path, compared without regard to
			// case.
			if ((curLevel < curPath.size()) && (curLevel < newPath.length)) {
				if (TextUtils.equalsIgnoreCase(newPath[curLevel], ((ConfigEntry2)curPath.get(curLevel)).getText())) {
					++curLevel;
					continue;
				}
			}

			break;
		}

		while (curPath.size() > curLevel) {
			final ConfigEntry2 p = (ConfigEntry2)curPath.get(curPath.size() - 1);
			// Each removed level is closed as an array or object, except the last one removed.
			// That one sits at the first differing segment and is only a name inside a container
			// that stays open.
			if (curPath.size() - curLevel > 1) {
				if (p.isBracketed()) {
					endArray();
				} else if (p.isPlain()) {
					endObject();
				}
			}
			curPath.removeElementAt(curPath.size() - 1);
		}

		int added = 0;
		for (int i = curLevel; i < newPath.length; ++i) {
			final ConfigEntry2 newNode = new ConfigEntry2(newPath[i], newPath.length > 1);
			if (newNode.isBracketed()) {
				beginArray();
			} else {
				// The first new segment is written as a name in the container already open, and
				// each deeper segment opens an object first.
				if (added > 0) {
					beginObject();
				}
				writeName(newNode.getText());
			}

			added++;
			curPath.add(newNode);
		}
	}
}
