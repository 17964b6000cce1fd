/*
 * Carries one DNS cache record's name, type, time to live, data length, section, value and info as
 * public fields, filled before dispatch.
 */
package teltetix;

import java.util.EventObject;

public class IpinfoDNSCacheEntryEvent extends EventObject {

        public String recordName = null;
        public int recordType = 0;
        public int timeToLive = 0;
        public int dataLength = 0;
        public String section = null;
        public String recordValue = null;
        public String recordInfo = null;

	IpinfoDNSCacheEntryEvent(Object source) {
		super(source);
	}
}
