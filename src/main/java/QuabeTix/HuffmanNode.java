/*
 * Node of a Huffman tree. Leaves carry a symbol and weight; internal nodes sum their children's
 * weights and use symbol -1. assignLengths records each leaf's depth as its code length and treats
 * any node without a left child as a leaf.
 */
package QuabeTix;

class HuffmanNode {
	public HuffmanNode(int weight, int symbol) {
		this.weight = weight;
		this.symbol = symbol;
		left = null;
		right = null;
	}

	public HuffmanNode(HuffmanNode left, HuffmanNode right) {
		this.left = left;
		this.right = right;
		weight = left.weight + right.weight;
		symbol = -1;
	}

	public void assignLengths(byte[] codeLengths, int depth) {
		if (left == null) {
			codeLengths[symbol] = (byte) depth;
		} else {
			left.assignLengths(codeLengths, depth + 1);
			right.assignLengths(codeLengths, depth + 1);
		}
	}

	public int weight;
	public int symbol;
	public HuffmanNode left;
	public HuffmanNode right;
}
