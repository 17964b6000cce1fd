/*
 * A binary trie of the HuffmanCodec code table that decodes one bit-array code at a time. A 1 bit
 * steps to higher and any other value steps to lower, and each symbol sits at the node where its
 * code ends.
 */
package QuabeTix;

class PrefixCodeTable {
	private TstNode root = new TstNode(null, null, null);

	PrefixCodeTable() {
		buildTable();
	}

	private void buildTable() {
		for (int i = 0; i < HuffmanCodec.codeCount(); i++) {
			byte[] code = HuffmanCodec.getCode(i);
			char value = HuffmanCodec.getSymbol(i);
			insertCode(code, value);
		}
	}

	private void insertCode(byte[] code, char value) {
		TstNode node = root;
		
		for (int i = 0; i < code.length; i++) {
			if (code[i] != 1) {
				if (node.lower == null) {
					node.lower = new TstNode(node, null, null);
				}
				node = node.lower;
			} else {
				if (node.higher == null) {
					node.higher = new TstNode(node, null, null);
				}
				node = node.higher;
			}
		}
		
		node.character = value;
	}

	public boolean decodeCode(byte[] code, StringBuffer ret) {
		TstNode node = root;
		
		for (int i = 0; i < code.length; i++) {
			if (code[i] == 1) {
				node = node.higher;
			} else {
				node = node.lower;
			}
		}
		// Only a leaf yields a symbol. A code that stops at an inner node is a prefix of longer
		// codes and returns false; for example, {1} returns false when the table holds only {1,0}
		// and {1,1}.
		if ((node.lower == null) && (node.higher == null)) {
			ret.append(node.character);
			return true;
		}
		return false;
	}
}
