package QuabeTix;

/** RSA key components as unsigned big-endian bytes; absent components are null. */
public class RsaKeyData
{
    public byte[] modulus;
    public byte[] publicExponent;
    public byte[] privateExponent;
    public byte[] primeP;
    public byte[] primeQ;
    public byte[] primeExponentP;
    public byte[] primeExponentQ;
    public byte[] crtCoefficient;
}
