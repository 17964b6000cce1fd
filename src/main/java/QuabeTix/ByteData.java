/*
 * Holds a byte array under a name and a description, stored in LabeledValue's key and label, with
 * setters that can copy or slice the bytes.
 */
package QuabeTix;

public class ByteData extends LabeledValue 
{
  
  
  protected byte[] data;
  
  
  public ByteData()
  {
    this("", "", "");
  }
  
  public ByteData(String name)
  {
    this(name, "", "");
  }
  
  /**
   * The data string goes to the parent's value; the byte field stays null.
   */
  public ByteData(String name, String data, String description)
  {
    super(name, data, description);
  }
  
  /**
   * Name is passed as both key and value; the array is kept as given, not copied.
   */
  public ByteData(byte[] data, String name, String description)
  {
    super(name, name, description);
    this.data = data;
  }
  
  public String getName()
  {
    return getKey();
  }
  
  public void setName(String name)
  {
    setKey(name);
  }
  
  public String getDescription()
  {
    return getLabel();
  }
  
  public void setDescription(String description)
  {
    setLabel(description);
  }
  
  /**
   * Returns the stored array itself, so caller changes show through.
   */
  public byte[] getData()
  {
    return data;
  }
  
  public void setData(byte[] data)
  {
    // Copies the input, converting it first when needsConversion says so.
    this.data = StringUtil.copyBytes(StringUtil.needsConversion(data) ? StringUtil.convert(8, data) : data); 
  }
  
  public void setDataRange(byte[] data, int offset, int count)
  {
    this.data = StringUtil.copyRange(data, offset, count);
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException 
  {
    return super.clone();
  }
}
