package teltetix;

import java.util.EventObject;

/**
 * commandCode is the telnet command received (IAC followed by this code).
 */
public class TelnetCommandEvent extends EventObject {

	public int commandCode = 0;

	TelnetCommandEvent(Object source) {
		super(source);
	}

}
