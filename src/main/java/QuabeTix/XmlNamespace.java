/*
 * Holds one XML namespace binding, a URI and a prefix plus a selection flag, and renders it as an
 * xmlns attribute. equals compares a String argument with the URI, while other objects, and
 * hashCode, defer to the superclass.
 */
package QuabeTix;

public class XmlNamespace extends BaseRecord2
{
  private boolean selected;
  private String uri;
  private String prefix;
  
  public XmlNamespace()
  {
    this("", "");
  }
  
  public XmlNamespace(String uri, String prefix)
  {
    this.uri = uri;
    this.prefix = prefix;
  }
  
  public String getUri()
  {
    return uri;
  }
  
  public String getPrefix()
  {
    return prefix;
  }
  
  public boolean isSelected()
  {
    return selected;
  }
  
  public void setUri(String uri)
  {
    this.uri = uri;
  }
  
  public void setPrefix(String prefix)
  {
    this.prefix = prefix;
  }
  
  public void setSelected(boolean selected) {
    this.selected = selected;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    // A String argument compares against uri only; the prefix does not change the result, so
    // "urn:a" equals any namespace whose uri is "urn:a".
    if ((obj instanceof String)) {
      String uri2 = (String)obj;
      if (uri2.indexOf(":") > 0) {
        return (prefix + ":" + uri2).equals(prefix + ":" + uri);
      }
      return uri2.equals(uri);
    }
    return super.equals(obj);
  }
  
  @Override
  public int hashCode()
  {
    return super.hashCode();
  }
  
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("xmlns");
    // The prefix "xmlns" gives the default form: uri u prints xmlns="u", while prefix p prints
    // xmlns:p="u".
    if (!prefix.equals("xmlns")) {
      sb.append(":" + prefix);
    }
    return sb.append("=\"" + uri + "\"").toString();
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
  
  /**
   * Comparison goes through StringUtil.matches rather than the equality test used by equals.
   */
  public boolean matchesUri(String uri2) {
    return StringUtil.matches(uri, uri2);
  }
}
