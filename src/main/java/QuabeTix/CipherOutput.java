package QuabeTix;

/**
 * A Transform whose accumulated output can be read as bytes.
 */
public interface CipherOutput extends Transform
{
    public byte[] getBytes();
}
