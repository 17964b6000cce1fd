/*
 * Declares the callbacks a client raises for connection, errors, logging, properties, HTTP status,
 * headers, entities, cookies and transfer progress, on top of the SSL events it inherits. Each
 * method carries its data as plain parameters.
 */
package QuabeTix;

public interface ClientEventListener4 extends SslEventListener {

  void fireConnected(int nStatusCode, String sDescription);

  void fireDisconnected(int nStatusCode, String sDescription);

  void fireError(int nErrorCode, String sDescription);

  void fireLog(int nLogLevel, String sMessage, String sLogType);

  void fireProperty(String sProperty, String sValue, boolean bIsMandatory);

  void fireStatus(String sVersion, int nStatusCode, String sDescription);

  void fireEndTransfer(int nDirection);

  void fireEntity(String sEntity);

  void fireEntry(String sField, String sValue, String sParams, String sSource);

  void fireHeader(String sField, String sValue);

  void fireStartTransfer(int nDirection);

  /**
   * Reports progress in one direction with a running byte count, a percentage and the bytes of
   * this chunk.
   */
  void fireTransfer(int nDirection, long nBytesTransferred, int nPercentDone, byte[] pText);

  void fireSetCookie(String sName, String sValue, String sDomain, String sPath, String sExpires,
      boolean bSecure);

}
