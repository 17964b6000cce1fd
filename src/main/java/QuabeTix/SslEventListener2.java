/*
 * Callbacks for SSL client authentication with an accept flag, connection requests filling
 * certificate-store arrays, and status text.
 */
package QuabeTix;

public interface SslEventListener2 {
    void fireSSLClientAuthentication(String str, byte[] bArr, String str2, String str3, String str4, boolean[] zArr);

    void fireSSLConnectionRequest(String str, String str2, String str3, int[] iArr, String[] strArr, String[] strArr2, String[] strArr3);

    void fireSSLStatus(String str, String str2);
}
