/*
 * Callback contract over SslEventListener for a directory listing session: status, one fireDirList
 * per entry with size, modified time and a more flag, transfer start, progress and end, errors and
 * trail lines.
 */
package QuabeTix;

public interface DirListingListener extends SslEventListener {

    public void fireConnectionStatus(String connectionId, int statusCode, String description);
    public void fireDirList(String name, String localName, boolean more, long size, String lastModified);
	public void fireEndTransfer(int direction);
	public void fireError(int errorCode, String description);
	public void firePITrail(int direction, String socketLine);
	public void fireStartTransfer(int direction);
	public void fireTransfer(int direction, long byteTotal, int optionalFieldsLength, byte [] textLine);
}
