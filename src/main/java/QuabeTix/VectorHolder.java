/*
 * Holds one public Vector that callers read and change directly.
 */
package QuabeTix;

import java.util.Vector;

class VectorHolder {
	public Vector items = new Vector();
}
