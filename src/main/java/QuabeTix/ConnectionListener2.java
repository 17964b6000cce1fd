/*
 * Callback interface through which connection code reports status changes, transfer start,
 * progress and end, cookies, headers, redirects, errors, log entries, connect and disconnect
 * events and upload progress. Each event reaches the listener as plain values rather than event
 * objects.
 */
package QuabeTix;

public interface ConnectionListener2 extends SslEventListener {

	void fireStatus ( String connectionId,
				    			 int statusCode,
				    			 String description );
	
	void fireTransfer ( int direction,
			                   long total,
			                   int bytesTransferred,
			                   byte[] text ) ;
	
	void fireSetCookie ( String name,
			                     String value,
			                     String path,
			                     String domain,
			                     String expires,
			                     boolean secure ) ;
	
	void fireEndTransfer ( int direction ) ;
	
	void fireStartTransfer ( int direction ) ;
	
	void fireHeader ( String field,
			                     String value ) ;
	/**
	 * accept is an array so that the listener can write its decision back to the caller.
	 */
	void fireRedirect ( String location,
			                    boolean[] accept ) ;
	
	void fireError ( int errorCode,
			                 String description ) ;
	
	void fireLog ( int logLevel,
			                String message,
			                String logType ) ;
	
	void fireDisconnected ( int statusCode,
			                           String description ) ;
	
	void fireConnectionStatus ( String connectionId,
			                                       int statusCode,
			                                       String description ) ;
	
	void fireConnected ( int statusCode,
			                    String description ) ;
	
	void fireUploadProgress ( int percent ) ;
}
