package teltetix;

import java.util.EventObject;

/**
 * The server offers to use option optionCode (IAC WILL).
 */
public class TelnetWillEvent extends EventObject {

	public int optionCode = 0;

	TelnetWillEvent(Object source) {
		super(source);
	}

}
