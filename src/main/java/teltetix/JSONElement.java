package teltetix;

import QuabeTix.fc;

/**
 * Wraps a handle. clone copies the handle, so the copy does not share it with the original.
 */
public class JSONElement implements Cloneable {

	private fc handle = null;

	public JSONElement() {
		handle = new fc();
	}

	/**
	 * Package-private: shares the handle it is given, with no copy made.
	 */
	JSONElement(fc teltetix_handle) {
		handle = teltetix_handle;
	}

	fc getHandle() {
		return handle;
	}

	public String getName() {
		return handle.b();
	}

	public String getXText() {
		return handle.l();
	}

	public Object clone() throws java.lang.CloneNotSupportedException {
		return new JSONElement((fc) handle.clone());
	}
}
