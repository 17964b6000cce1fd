package teltetix;

import java.util.EventObject;

/**
 * The server asks this side to use option optionCode (IAC DO).
 */
public class TelnetDoDoEvent extends EventObject {

	public int optionCode = 0;

	TelnetDoDoEvent(Object source) {
		super(source);
	}

}
