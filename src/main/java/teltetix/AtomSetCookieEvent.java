/*
 * Event passed to AtomEventListener.setCookie, holding a cookie's name, value, expiry, domain,
 * path and secure flag. All start as null or false.
 */
package teltetix;

import java.util.EventObject;

public class AtomSetCookieEvent extends EventObject {
	public String name;
	public String value;
	public String expires;
	public String domain;
	public String path;
	public boolean secure;

	AtomSetCookieEvent(Object source) {
		super(source);
		
		this.name = null;
		this.value = null;
		this.expires = null;
		this.domain = null;
		this.path = null;
		this.secure = false;
	}
}
