package QuabeTix;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

/**
 * DSA (FIPS 186-4) over a precomputed hash. Signatures are r || s, each padded to the length of
 * q (format 0), or a DER SEQUENCE of two INTEGERs (format 1); verification accepts both.
 */
public class DsaSigner extends IndexedCollection
{
    private BigInteger p, q, g, y, x;
    private int signatureFormat = 0;

    public DsaSigner()
    {
        entries = new TagRange[] { new TagRange(512, 4096, 64) };
        index = 2048;
    }

    public void setSignatureFormat(int format)
    {
        signatureFormat = format;
    }

    /** The key, made with index bits when none was imported; private x only when asked for. */
    public DsaKeyData2 getKeyData(boolean includePrivate) throws ProtocolException
    {
        if (p == null)
        {
            try
            {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("DSA");
                gen.initialize(index);
                KeyPair pair = gen.generateKeyPair();
                DSAParams params = ((DSAPublicKey) pair.getPublic()).getParams();
                p = params.getP();
                q = params.getQ();
                g = params.getG();
                y = ((DSAPublicKey) pair.getPublic()).getY();
                x = ((DSAPrivateKey) pair.getPrivate()).getX();
            }
            catch (Exception e)
            {
                throw new ProtocolException(e.getMessage());
            }
        }
        DsaKeyData2 data = new DsaKeyData2();
        data.prime = CryptoFactory.toBytes(p);
        data.subgroupOrder = CryptoFactory.toBytes(q);
        data.generator = CryptoFactory.toBytes(g);
        data.publicKey = CryptoFactory.toBytes(y);
        if (includePrivate && x != null)
        {
            data.privateKey = CryptoFactory.toBytes(x);
        }
        return data;
    }

    public void importKeyParams(DsaKeyData2 data) throws ProtocolException
    {
        if (data.prime == null || data.subgroupOrder == null || data.generator == null)
        {
            throw new ProtocolException("DSA key data is missing one or more parameters.");
        }
        if (data.publicKey == null && data.privateKey == null)
        {
            throw new ProtocolException("DSA key data contained no public or private values.");
        }
        p = new BigInteger(1, data.prime);
        q = new BigInteger(1, data.subgroupOrder);
        g = new BigInteger(1, data.generator);
        x = data.privateKey == null ? null : new BigInteger(1, data.privateKey);
        y = data.publicKey == null ? g.modPow(x, p) : new BigInteger(1, data.publicKey);
    }

    public byte[] signHash(byte[] hash, String hashAlgorithm) throws ProtocolException
    {
        if (x == null)
        {
            throw new ProtocolException("Cannot sign without a private key.");
        }
        BigInteger z = hashValue(hash);
        BigInteger r, s;
        do
        {
            BigInteger k;
            do
            {
                k = new BigInteger(1, CryptoFactory.randomBytes((q.bitLength() + 7) / 8 + 8)).mod(q);
            }
            while (k.signum() == 0);
            r = g.modPow(k, p).mod(q);
            s = k.modInverse(q).multiply(z.add(x.multiply(r))).mod(q);
        }
        while (r.signum() == 0 || s.signum() == 0);

        int n = (q.bitLength() + 7) / 8;
        byte[] rb = EcKeyData.padLeft(r.toByteArray(), n);
        byte[] sb = EcKeyData.padLeft(s.toByteArray(), n);
        if (signatureFormat == 1)
        {
            return CryptoFactory.encodeDerSignature(rb, sb);
        }
        byte[] sig = new byte[2 * n];
        System.arraycopy(rb, 0, sig, 0, n);
        System.arraycopy(sb, 0, sig, n, n);
        return sig;
    }

    public boolean verifyHash(byte[] hash, String hashAlgorithm, byte[] signature) throws ProtocolException
    {
        if (y == null)
        {
            throw new ProtocolException("DSA parameters not set.");
        }
        BytePair pair = new BytePair();
        BigInteger r, s;
        if (CryptoFactory.parseIntegerPair(signature, pair))
        {
            r = new BigInteger(1, pair.first);
            s = new BigInteger(1, pair.second);
        }
        else
        {
            int half = signature.length / 2;
            r = new BigInteger(1, java.util.Arrays.copyOfRange(signature, 0, half));
            s = new BigInteger(1, java.util.Arrays.copyOfRange(signature, half, signature.length));
        }
        if (r.signum() == 0 || s.signum() == 0 || r.compareTo(q) >= 0 || s.compareTo(q) >= 0)
        {
            return false;
        }
        BigInteger w = s.modInverse(q);
        BigInteger u1 = hashValue(hash).multiply(w).mod(q);
        BigInteger u2 = r.multiply(w).mod(q);
        BigInteger v = g.modPow(u1, p).multiply(y.modPow(u2, p)).mod(p).mod(q);
        return v.equals(r);
    }

    // The leftmost min(N, outlen) bits of the hash.
    private BigInteger hashValue(byte[] hash)
    {
        BigInteger z = new BigInteger(1, hash);
        int excess = hash.length * 8 - q.bitLength();
        return excess > 0 ? z.shiftRight(excess) : z;
    }
}
