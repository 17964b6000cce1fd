package QuabeTix;

/** ElGamal/Diffie-Hellman key: modulus p, base g, public y = g^x mod p and private x, unsigned big-endian. */
public class DhKeyParams
{
    public byte[] p;
    public byte[] g;
    public byte[] y;
    public byte[] x;
}
