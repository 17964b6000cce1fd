package teltetix;

import java.util.EventObject;

/**
 * text holds received data, with the telnet commands and options taken out.
 */
public class TelnetDataInEvent extends EventObject {

	public byte[] text = null;

	TelnetDataInEvent(Object source) {
		super(source);
	}

}
