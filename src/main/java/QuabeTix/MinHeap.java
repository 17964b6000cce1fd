/*
 * Binary min-heap of HuffmanNode ordered by weight. It is seeded with one leaf per nonzero
 * frequency and heapified bottom-up. It throws error 132 when fewer than two leaves exist, which
 * callers treat as the single-symbol case, and 199 on extracting from empty or inserting when
 * full.
 */
package QuabeTix;

class MinHeap {
	public static int sentinelWeight = 50000000;
	public int size;
	HuffmanNode[] nodes;

	public MinHeap(short[] frequencies, int maxSize) throws ProtocolException {
		size = 0;
		nodes = new HuffmanNode[maxSize];
		size = 0;
		for (int i = 0; i < frequencies.length; ++i) {
			if (frequencies[i] != 0) {
				nodes[size++] = new HuffmanNode(frequencies[i], i);
			}
		}

		if (size < 2) {
			throw new ProtocolException(132,
					"Trivial heap exception.");
		}
		for (int i = size / 2 - 1; i >= 0; --i) {
			siftDown(i);
		}
	}

	private void siftDown(int position) {
		int min;
		// Missing children read as sentinelWeight, so they lose every comparison against real
		// weights below it.
		int leftWeight = (position * 2 + 1 < size) ? nodes[position * 2 + 1].weight
				: sentinelWeight;
		int rightWeight = (position * 2 + 2 < size) ? nodes[position * 2 + 2].weight
				: sentinelWeight;

		if (leftWeight < nodes[position].weight)
			min = position * 2 + 1;
		else
			min = position;
		if (rightWeight < nodes[min].weight)
			min = position * 2 + 2;
		if (min != position) {
			HuffmanNode t = nodes[position];
			nodes[position] = nodes[min];
			nodes[min] = t;
			siftDown(min);
		}
	}

	public HuffmanNode extractMin() throws ProtocolException {
		if (size < 1)
			throw new ProtocolException(
					199,
					"extract attempted of empty heap");
		HuffmanNode result = nodes[0];
		nodes[0] = nodes[size - 1];
		--size;
		siftDown(0);
		return result;
	}

	public void insert(HuffmanNode insertedNode) throws ProtocolException {
		if (size == nodes.length)
			throw new ProtocolException(
					199,
					"heap too large");
		int idx;
		++size;

		// Parents heavier than the new node move down one level until its slot is found. A parent
		// of equal weight stops the climb.
		for (idx = size - 1; idx > 0; idx = (idx - 1) / 2) {
			if (nodes[(idx - 1) / 2].weight <= insertedNode.weight) {
				break;
			}
			nodes[idx] = nodes[(idx - 1) / 2];
		}

		nodes[idx] = insertedNode;
	}
}
