/*
 * Wraps a JsonNode handle and exposes its name and value. The package-private constructor and
 * getHandle let JSONElementList convert between wrapper and node, and clone wraps the node's own
 * clone in a new JSONElement.
 */
package teltetix;

import QuabeTix.JsonNode;

public class JSONElement implements Cloneable {

	private JsonNode handle = null;

	public JSONElement() {
		handle = new JsonNode();
	}

	JSONElement(JsonNode teltetix_handle) {
		handle = teltetix_handle;
	}

	JsonNode getHandle() {
		return handle;
	}

	public String getName() {
		return handle.getName();
	}

	public String getXText() {
		return handle.getValue();
	}

	public Object clone() throws java.lang.CloneNotSupportedException {
		return new JSONElement((JsonNode) handle.clone());
	}
}
