/*
 * Holds TagRange entries and an index that setIndex checks with CryptoFactory.isValidSize before
 * storing.
 */
package QuabeTix;

public abstract class IndexedCollection
{
    public void setIndex(int index) throws ProtocolException
    {
        if (!CryptoFactory.isValidSize(entries, index))
        {
            CryptoFactory.throwInvalidKeySize(entries);
        }
        this.index = index;
    }

    protected TagRange[] entries;
    protected int index;
}
