/*
 * Declares the callbacks an event sink implements on top of those inherited from SslEventListener;
 * it holds no state or logic, so argument meaning is set by the code that invokes them. By name
 * the methods cover connection and status reports, transfer start, progress and end, headers,
 * cookies and redirects, errors and logs, and element, prefix-mapping, processing-instruction and
 * whitespace events from markup parsing.
 */
package QuabeTix;

public interface ProtocolListener extends SslEventListener {
    void fireCharacters(String str);

    void fireComment(String str);

    void fireConnected(int i, String str);

    void fireConnectionStatus(String str, int i, String str2);

    void fireDisconnected(int i, String str);

    void fireEndElement(String str, String str2, String str3, boolean z);

    void fireEndPrefixMapping(String str);

    void fireEndTransfer(int i);

    void fireError(int i, String str);

    void fireEvalEntity(String str, String[] strArr);

    void fireHeader(String str, String str2);

    void fireIgnorableWhitespace(String str);

    void fireLog(int i, String str, String str2);

    void fireMeta(String str);

    void firePI(String str);

    void fireRedirect(String str, boolean[] zArr);

    void fireSetCookie(String str, String str2, String str3, String str4, String str5, boolean z);

    void fireSpecialSection(String str, String str2);

    void fireStartElement(String str, String str2, String str3, boolean z);

    void fireStartPrefixMapping(String str, String str2);

    void fireStartTransfer(int i);

    void fireStatus(String str, int i, String str2);

    void fireTransfer(int i, long j, int i2, byte[] bArr);
}
