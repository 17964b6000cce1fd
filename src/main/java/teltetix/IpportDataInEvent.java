/*
 * Event for dataIn, carrying the uncopied bytes and the EOL flag passed to fireDataIn.
 */
package teltetix;

import java.util.EventObject;

public class IpportDataInEvent extends EventObject {

	public byte[] text = null;

	public boolean EOL = false;

	IpportDataInEvent(Object source) {
		super(source);
	}

}
