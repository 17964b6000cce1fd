/*
 * Carries a finished request's id, status code and description, filled in before dispatch.
 */
package teltetix;

import java.util.EventObject;

public class IpinfoRequestCompleteEvent extends EventObject {

        public int requestId = 0;
        public int statusCode = 0;
        public String description = null;

	IpinfoRequestCompleteEvent(Object source) {
		super(source);
	}
}
