package QuabeTix;

import java.util.StringTokenizer;
import java.util.Vector;

public class EventInfo implements Cloneable
{
  public Vector attributeNames;
  public Vector attributeValues;
  private String hostName;
  private String userName;
  private String password;
  private String path;
  private String query;
  private String title;
  private String attributes;
  private String category;
  private String reference;
  private int eventType;
  private boolean enabled;
  
  public EventInfo()
  {
    hostName = "";
    userName = "";
    password = "";
    path = "";
    query = "";
    title = "";
    attributes = "";
    category = "";
    reference = "";
    eventType = 0;
    enabled = true;
  }
  
  public void setEnabled(boolean enabled) throws ProtocolException
  {
    this.enabled = enabled;
  }
  
  public void setHostName(String hostName) throws ProtocolException
  {
    this.hostName = hostName;
  }
  
  public void setUserName(String userName) throws ProtocolException
  {
    this.userName = userName;
  }
  
  public void setPassword(String password) throws ProtocolException
  {
    this.password = password;
  }
  
  public void setPath(String path) throws ProtocolException
  {
    this.path = path;
  }
  
  public void setQuery(String query) throws ProtocolException
  {
    this.query = query;
  }
  
  public void setTitle(String title) throws ProtocolException
  {
    this.title = title;
  }
  
  public void setAttributes(String attributes) throws ProtocolException
  {
    this.attributes = attributes;
  }
  
  public void setCategory(String category) throws ProtocolException
  {
    this.category = category;
  }
  
  public void setReference(String reference) throws ProtocolException
  {
    this.reference = reference;
  }
  
  /**
   * Only 0 to 4 are accepted; anything else throws error 222.
   */
  public void setEventType(int eventType) throws ProtocolException {
    if ((eventType < 0) || (eventType >= 5)) {
      throw new ProtocolException(222, "Invalid EventType enumeration.");
    }
    this.eventType = eventType;
  }
  
  public boolean isEnabled() throws ProtocolException
  {
    return enabled;
  }
  
  public String getHostName() throws ProtocolException
  {
    return hostName;
  }
  
  public String getUserName() throws ProtocolException
  {
    return userName;
  }
  
  public String getPassword() throws ProtocolException
  {
    return password;
  }
  
  public String getPath() throws ProtocolException
  {
    return path;
  }
  
  public String getQuery() throws ProtocolException
  {
    return query;
  }
  
  public String getTitle() throws ProtocolException
  {
    return title;
  }
  
  public String getAttributes() throws ProtocolException
  {
    return attributes;
  }
  
  public String getCategory() throws ProtocolException
  {
    return category;
  }
  
  public String getReference() throws ProtocolException
  {
    return reference;
  }
  
  public int getEventType() throws ProtocolException
  {
    return eventType;
  }
  
  /**
   * Splits attributes on commas into trimmed name and value lists kept at the same index. An entry
   * with no "=" gets an empty value, and "a=b=c" gives name a and value "b=c".
   */
  public void parseAttributes() throws ProtocolException
  {
    attributeNames = new Vector();
    attributeValues = new Vector();
    StringTokenizer st = new StringTokenizer(attributes, ",", false);
    while (st.hasMoreTokens()) {
      String s = st.nextToken();
      int p = s.indexOf("=");
      if (p == -1) {
        attributeNames.add(s.trim());
        attributeValues.add("");
      } else {
        attributeNames.add(StringUtil.substring(s, 0, p).trim());
        attributeValues.add(StringUtil.dropFirst(s, p + 1).trim());
      }
    }
  }
  
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }
}
