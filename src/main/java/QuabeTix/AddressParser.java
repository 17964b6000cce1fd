/*
 * Parses recipient lists into a shared Vector of EmailAddress items tagged by recipient type, and
 * formats them back. parseAddresses drops the items of one type, then appends one item for each
 * entry that an AddressParser instance finds. joinAddresses rebuilds a comma-separated string from
 * the items of one type. The instance keeps offset and state across calls. Each hasNext call fills
 * address and display, so it must come before getAddress or getDisplayName.
 */
package QuabeTix;

import java.util.Vector;

/**
 * Splits an address list separated by commas or semicolons into
 * display names and addresses, one entry at a time.
 */
class AddressParser {

	public static void parseAddresses(Vector list, String text, int listType) {
		//remove existing items of same type
		for (int x = list.size() - 1; x >= 0; x--) {
			if (((EmailAddress)list.get(x)).getRecipientType() == listType) {
				list.removeElementAt(x);
			}
		}
		//insert parsed items
		AddressParser parser = new AddressParser(text);
		while (parser.hasNext()) {
			list.add(new EmailAddress(parser.getDisplayName(), parser.getAddress(), "", listType));
		}
	}

	public static String joinAddresses(Vector list, int listType) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < list.size(); x++) {
			EmailAddress addr = (EmailAddress)list.elementAt(x);
			if (addr.getRecipientType() == listType) {
				// The separator goes only between matches, so no matching item yields an empty
				// string.
				if (sb.length() != 0) sb.append(", ");
				sb.append(addr.formatAddress());
			}
		}
		return sb.toString();
	}

	//PRIVATE

	private int    state   = 0;
	private int    offset  = 0;
	private int    count   = 0;
	private char[] text    = null;
	private String address = "";
	private String display = "";

	AddressParser(String text) {
		this.text = text.toCharArray();
		this.count = this.text.length;
	}
	/**
	 * States: 0 skips separators, 1 reads a display name or bare address, 2 follows a '<'. For
	 * "Ann" <a@x>, b@y the first call reaches '<' with text before it, strips the quotes to get
	 * display Ann, then stops at ',' to give a@x without brackets. The second call finds b@y
	 * through the tail after the loop.
	 */
	public boolean hasNext() {
		if (offset == count) {
			return false;
		}
		address = "";
		display = "";
		int mark = offset;
		//position after the last non-whitespace character seen
		int end = offset;
		boolean quote = false;
		while (offset < count) {
			char c = text[offset++];
			if (Character.isWhitespace(c)) {
				continue;
			}
			switch (state) {
			// Case 0 falls through into case 1, so the first real character is also handled as
			// part of the entry.
			case 0:
				if (c == ',' || c == ';') {
					continue;
				}
				mark = offset - 1;
				state = 1;
			case 1:
				// end > mark needs text before '<'. A leading '<' stays in state 1, and its
				// bracket is trimmed when the address is cut.
				if (c == '<' && end > mark && !quote) {
					if (text[mark] == '"') mark++;
					if (text[end-1] == '"') end--;
					display = new String(text, mark, end - mark);
					mark = offset - 1;
					state = 2;
				}
				else {
					if (c == '"') {
						quote = !quote;
					}
					if (quote == false && (c == ',' || c == ';')) {
						if (text[mark] == '<') mark++;
						int last = text[end-1] == '>' ? end - 1 : end;
						address = new String(text, mark, last - mark);
						state = 0;
						return true;
					}
					// Inside quotes a backslash skips the next character, so an escaped quote does
					// not toggle quote.
					if (c == '\\' && quote && offset < count) {
						offset++;
					}
				}
				break;
			case 2:
				if (c == ',' || c == ';') {
					if (text[mark] == '<') mark++;
					int last = text[end-1] == '>' ? end - 1 : end;
					address = new String(text, mark, last - mark);
					state = 0;
					return true;
				}
				break;
			default:
				continue;
			}
			// Only non-whitespace characters move end, so trailing spaces never reach the cut
			// string.
			end = offset;
		}
		// Text after the last separator becomes the address. If only whitespace or separators were
		// left, mark equals end and false is returned.
		if (mark != end) {
			if (text[mark] == '<') mark++;
			if (text[end-1] == '>') end--;
			address = new String(text, mark, end - mark);
		}
		return mark != end;
	}
	public String getAddress() {
		return address;
	}
	public String getDisplayName() {
		return display;
	}
}
