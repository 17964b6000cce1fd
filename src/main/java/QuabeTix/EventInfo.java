package QuabeTix;

import java.util.StringTokenizer;
import java.util.Vector;

public class EventInfo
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
  
  public void setEnabled(boolean enabled) throws KeyStoreException2
  {
    this.enabled = enabled;
  }
  
  public void setHostName(String hostName) throws KeyStoreException2
  {
    this.hostName = hostName;
  }
  
  public void setUserName(String userName) throws KeyStoreException2
  {
    this.userName = userName;
  }
  
  public void setPassword(String password) throws KeyStoreException2
  {
    this.password = password;
  }
  
  public void setPath(String path) throws KeyStoreException2
  {
    this.path = path;
  }
  
  public void setQuery(String query) throws KeyStoreException2
  {
    this.query = query;
  }
  
  public void setTitle(String title) throws KeyStoreException2
  {
    this.title = title;
  }
  
  public void setAttributes(String attributes) throws KeyStoreException2
  {
    this.attributes = attributes;
  }
  
  public void setCategory(String category) throws KeyStoreException2
  {
    this.category = category;
  }
  
  public void setReference(String reference) throws KeyStoreException2
  {
    this.reference = reference;
  }
  
  /**
   * Only 0 to 4 are accepted; anything else throws error 222.
   */
  public void setEventType(int eventType) throws KeyStoreException2 {
    if ((eventType < 0) || (eventType >= 5)) {
      throw new KeyStoreException2(222, "Invalid EventType enumeration.");
    }
    this.eventType = eventType;
  }
  
  public boolean isEnabled() throws KeyStoreException2
  {
    return enabled;
  }
  
  public String getHostName() throws KeyStoreException2
  {
    return hostName;
  }
  
  public String getUserName() throws KeyStoreException2
  {
    return userName;
  }
  
  public String getPassword() throws KeyStoreException2
  {
    return password;
  }
  
  public String getPath() throws KeyStoreException2
  {
    return path;
  }
  
  public String getQuery() throws KeyStoreException2
  {
    return query;
  }
  
  public String getTitle() throws KeyStoreException2
  {
    return title;
  }
  
  public String getAttributes() throws KeyStoreException2
  {
    return attributes;
  }
  
  public String getCategory() throws KeyStoreException2
  {
    return category;
  }
  
  public String getReference() throws KeyStoreException2
  {
    return reference;
  }
  
  public int getEventType() throws KeyStoreException2
  {
    return eventType;
  }
  
  /**
   * Splits attributes on commas into trimmed name and value lists kept at the same index. An entry
   * with no "=" gets an empty value, and "a=b=c" gives name a and value "b=c".
   */
  public void parseAttributes() throws KeyStoreException2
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
        attributeValues.add(StringUtil.substringFrom(s, p + 1).trim());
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
