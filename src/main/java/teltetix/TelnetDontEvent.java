package teltetix;

import java.util.EventObject;

/**
 * The server asks this side not to use option optionCode (IAC DONT).
 */
public class TelnetDontEvent extends EventObject {

	public int optionCode = 0;

	TelnetDontEvent(Object source) {
		super(source);
	}

}
