package QuabeTix;

public abstract class IndexedCollection
{
    public void setIndex(int index) throws ProtocolException
    {
        // An unsupported index is reported first, but it is still stored unless that report
        // throws.
        if (!CryptoFactory.isSupported(entries, index))
        {
            CryptoFactory.reportUnsupported(entries);
        }
        this.index = index;
    }

    protected KeySizeRange[] entries;
    protected int index;
}
