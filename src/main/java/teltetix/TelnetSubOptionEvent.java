package teltetix;

import java.util.EventObject;

/**
 * subOption holds the bytes of a sub-option negotiation (between IAC SB and IAC SE).
 */
public class TelnetSubOptionEvent extends EventObject {

	public byte[] subOption = null;

	TelnetSubOptionEvent(Object source) {
		super(source);
	}

}
