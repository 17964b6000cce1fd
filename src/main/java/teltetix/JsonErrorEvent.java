/*
 * Carries an error code and description from the engine or a failing handler.
 */
package teltetix;

import java.util.EventObject;

public class JsonErrorEvent extends EventObject {
	public int errorCode = 0;	
	/**
	 * Information about the error.
	 */
	public String description = null;

	JsonErrorEvent(Object source) {
		super(source);
	}
}
