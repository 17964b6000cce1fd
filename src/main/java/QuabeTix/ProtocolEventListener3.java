/*
 * Callbacks that report connection status, errors, the outcome of numbered requests, search pages
 * and results, and listings of computers, groups and users. They add to the callbacks inherited
 * from SslEventListener.
 */
package QuabeTix;

public interface ProtocolEventListener3 extends SslEventListener {
    void fireComputerList(String name, String operatingSystem, String lastLogon, int logonCount, String dn);

    void fireConnected(int statusCode, String description);

    void fireConnectionStatus(String connectionEvent, int statusCode, String description);

    void fireDisconnected(int statusCode, String description);

    void fireError(int errorCode, String description);

    void fireExtendedResponse(int messageId, String dn, int resultCode, String description, String responseName, byte[] responseValue);

    void fireGroupList(String name, String description, String dn);

    void firePITrail(int direction, String description, String message);

    void fireResult(int messageId, String dn, int resultCode, String description);

    void fireSearchComplete(int messageId, String dn, int resultCode, String description);

    /**
     * Arrays are passed by reference, so an implementation can write into `cancelSearch` and the
     * caller sees the new value.
     */
    void fireSearchPage(int messageId, String dn, int resultCode, String description, boolean[] cancelSearch);

    void fireSearchResult(int messageId, String dn);

    void fireSearchResultReference(int messageId, String ldapUrl);

    void fireUserList(String name, String description, String lastLogon, String memberOf, String dn);
}
