package teltetix;

import java.util.EventObject;

/**
 * The server refuses to use option optionCode (IAC WONT).
 */
public class TelnetWontEvent extends EventObject {

	public int optionCode = 0;

	TelnetWontEvent(Object source) {
		super(source);
	}

}
