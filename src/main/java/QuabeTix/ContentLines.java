package QuabeTix;

import java.util.Vector;

/**
 * The PEM text of each certificate of a chain, one entry per certificate.
 */
class ContentLines extends Vector {

	public void reset() {
		clear();
	}
}
