package QuabeTix;

/**
 * A record holding a name, a byte array and a flag.
 */
public class NamedBytes extends BaseRecord2
{
    /**
     * The name.
     */
    private String name = "";

    /**
     * The byte data.
     */
    private byte[] data = (new byte[0]);

    /**
     * The flag.
     */
    private boolean flag = false;

    public NamedBytes()
    {
         super();
    }

    /**
     * Instantiates a new NamedBytes with the given values.
     */
    public NamedBytes(String name, byte[] data, boolean flag)
    {
        super();

        // The constructor keeps the given array reference, while setData stores a copy.
        this.name = name;
        this.data = data;
        this.flag = flag;
    }

    /**
     * The name.
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * The byte data.
     */
    public byte[] getData()
    {
        return this.data;
    }

    public boolean isFlag()
    {
        return this.flag;
    }

    /**
     * Sets the byte data from a copy of the given value.
     */
    public void setData(byte[] val)
    {
        this.data = StringUtil.copyBytes(val);
    }

    /**
     * This is a shallow clone, so the clone shares the data array with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

}
