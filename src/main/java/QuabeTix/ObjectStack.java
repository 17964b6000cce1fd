/*
 * Last-in-first-out stack over a Vector whose end is the top. pop and peek throw ProtocolException
 * 3501 on an empty stack. peekAt counts down from the top, so peekAt(0) returns the same item as
 * peek but without the empty check.
 */
package QuabeTix;

public class ObjectStack {

	private java.util.Vector items;

	public ObjectStack() {
		this.items = new java.util.Vector();
	}

	public void push(Object item) {
		this.items.add(item);
	}

	public Object pop() {
		if (this.isEmpty())
			throw new ProtocolException(3501,
					"Stack is empty.");
		Object ret = items.get(this.size() - 1);
		this.items.removeElementAt(this.size() - 1);
		return ret;
	}

	public Object peek() {
		if (this.isEmpty())
			throw new ProtocolException(3501,
					"Stack is empty.");
		return items.get(this.size() - 1);
	}

	public int size() {
		return this.items.size();
	}

	public boolean isEmpty() {
		return this.size() == 0;
	}

	public void clear() {
		this.items.clear();
	}

	public Object peekAt(int index) {
		return this.items.get(this.size() - index - 1);
	}

}
