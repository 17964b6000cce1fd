package QuabeTix;

/** DSA domain parameters and key values as unsigned big-endian bytes; absent values are null. */
public class DsaKeyData2
{
    public byte[] prime;
    public byte[] subgroupOrder;
    public byte[] generator;
    public byte[] publicKey;
    public byte[] privateKey;
}
