/*
 * Callbacks for protocol-level events: connecting and disconnecting with host and port, status
 * lines, errors, captured packets with their addresses, protocol and payload, TLS status text, and
 * certificate checks for client and server authentication.
 */
package QuabeTix;

public interface ProtocolEventListener2 {
	public void fireConnected(String LocalHost, int LocalPort, int statusCode, String description);

	public void fireConnectionStatus(String remoteHost, int remotePort, String statusLine);

	public void fireDisconnected(String remoteHost, int remotePort, int statusCode, String description);

	public void fireError(int errorCode, String description);

	public void firePacketIn(int direction, String srcIp, int srcPort, String dstIp, String dstPort, String protoName,
			String name, boolean requestTunnelMode, byte[] payload, String offset2, int bytesTransferred);

	/**
	 * accept is a mutable array, so a listener can set its elements and the caller can read them
	 * back after the call returns.
	 */
	public void fireSSLClientAuthentication(String remoteHost, int remotePort, byte[] certEncoded, String serverCertSubject, String certIssuer,
			String status, boolean[] accept);

	public void fireSSLServerAuthentication(String remoteHost, int remotePort, byte[] certEncoded, String serverCertSubject, String certIssuer,
			String status, boolean[] accept);

	public void fireSSLStatus(String remoteHost, int remotePort, String message);
}
