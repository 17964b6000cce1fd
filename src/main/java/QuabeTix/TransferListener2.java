/*
 * Callbacks for a transfer: completion, abort, remote and local names, coded errors, information
 * and warnings.
 */
package QuabeTix;

public interface TransferListener2
{

    public void onComplete();

    public void onAbort();

    public void onRemoteName(String remoteFile);

    public void onLocalName(String localFile);

    public void onError(int errorCode, String description);

    public void onInfo(String info);

    public void onWarning(String description);

}
