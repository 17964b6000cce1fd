/*
 * Computes an Adler-32 checksum of every byte written through the ByteSink interface, keeping two
 * running sums modulo 65521. getPosition returns their combination (s2 << 16) + s1, and toBytes
 * gives that value as four big-endian bytes.
 */
package QuabeTix;

public class Adler32Checksum implements ByteSink
{
    int modulus = 65521;
    int s1 = 1;
    int s2 = 0;
    
    public Adler32Checksum()
    {
    }
    
    @Override
    public void write(byte[] data, int start, int len)
    {
        int i = 0;
        for(i = start; i < start + len; i++)
        {
            s1 = (s1 + (data[i] & 0xFF)) % modulus;
            s2 = (s2 + s1) % modulus;
        }
    }

    @Override
    public long getPosition()
    {
        return ((long)s2 << 16) + (long)s1;
    }
    
    public byte[] toBytes()
    {
        long v = getPosition();
        byte[] adler = new byte[4];
        for(int i = 0; i < 4; i++)
            adler[i] = (byte)((v >> 8 * (4 - i - 1)) & 0xFF);
        
        return adler;
    }
}
