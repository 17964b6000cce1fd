/*
 * Carries an error code and description, filled in before dispatch.
 */
package teltetix;

import java.util.EventObject;

public class IpinfoErrorEvent extends EventObject {

        public int errorCode = 0;
        public String description = null;

	IpinfoErrorEvent(Object source) {
		super(source);
	}
}
