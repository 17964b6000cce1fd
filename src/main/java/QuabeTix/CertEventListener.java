/*
 * Callback contract for reporting certificate chain entries, certificate list entries and log
 * messages to a listener.
 */
package QuabeTix;

public interface CertEventListener {
void fireCertChain(byte[] derBytes, String subject, String issuer, String serialNum, int encAlgId, int keyLength);

void fireCertList(byte[] derBytes, String subject, String issuer, String serialNum, boolean isBase);

void fireLog(int logLevel, String message, String logType);
}
