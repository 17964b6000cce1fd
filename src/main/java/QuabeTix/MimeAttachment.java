/*
 * Named attachment whose text is stored as UTF-8 bytes in a ByteBuilder, plus a free-form
 * attribute string. getLength and getBytes work in bytes, while getText decodes them back to a
 * string.
 */
package QuabeTix;

public class MimeAttachment extends BaseRecord2
{
  private ByteBuilder data = new ByteBuilder();
  private String name;
  private String attrs;

  public MimeAttachment(String name, String text, String attrs)
  {
    super();
    this.name = name;
    // The encoding must be set before appending so the text is stored with it.
    data.setEncoding("UTF8");
    data.appendText(text);
    this.attrs = attrs;
  }

  public MimeAttachment()
  {
    this("", "", "");
  }

  public MimeAttachment(String name, String text)
  {
    this(name, text, "");
  }

  public String getName()
  {
    return name;
  }

  public String getText()
  {
    return data.decode();
  }

  public byte[] getBytes(int offset, int length)
  {
    // The end index is offset + length, so offset 2 with length 3 asks the builder for slice(2,
    // 5).
    return data.slice(offset, offset + length);
  }

  public int getLength()
  {
    return data.length();
  }

  public String getAttrs()
  {
    return attrs;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * Replaces the current content with the text.
   */
  public void appendText(String text)
  {
    data.clear();
    data.appendText(text);
  }

  public void setAttrs(String attrs)
  {
    this.attrs = attrs;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // A copy with its own byte builder holding the same content.
    MimeAttachment attachment = (MimeAttachment) super.clone();
    attachment.data = new ByteBuilder();
    attachment.data.setEncoding("UTF8");
    attachment.data.appendText(data.decode());
    return attachment;
  }

}
