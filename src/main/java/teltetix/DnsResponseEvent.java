package teltetix;

import java.util.EventObject;

/**
 * Filled by Dns.fireResponse when the server answers a query.
 */
public class DnsResponseEvent extends EventObject {

	/**
	 * The ID of the transaction.
	 * 
	 * The RequestId used to identify the request
	 */
	public int requestId = 0;
	/**
	 * The hostname or IP address of interest.
	 */
	public String domain = null;
	/**
	 * Numeric code describing the status of a DNS transaction.
	 * 
	 * StatusCode holds the numerical status of a DNS request. A status code of
	 * 0 indicates successful completion of a query.
	 */
	public int statusCode = 0;
	/**
	 * Textual information relayed by the server.
	 * 
	 * This property datermines the meaning of the StatusCode. This property
	 * would be the standard message for the StatusCode.
	 */
	public String description = null;
	/**
	 * Specifies whether or not the response contains information is from an
	 * authoritative DNS server.
	 * 
	 * The Authoritative property is true if the response contains information
	 * from an authoritative DNS server.
	 */
	public boolean authoritative = false;

	/* Constructor */

	DnsResponseEvent(Object source) {
		super(source);
	}
}
