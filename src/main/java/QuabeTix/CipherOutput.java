package QuabeTix;

/**
 * A CipherTransform whose accumulated output can be read as bytes.
 */
public interface CipherOutput extends CipherTransform
{
    public byte[] getBytes();
}
