package QuabeTix;

/**
 *  Used to store one WebDAV item property.
 */

public class DavProperty extends BaseRecord2 { 
  
  private String namespace;
  private String name;
  private int kind;
  private String encoding;
  private String language;
  private String value;

  public String getValue() { return value; }
  public String getName() { return name; }
	public String getNamespace() { return namespace; }
	public int getKind() { return kind; }
	
	/**
  * The encoding of the property value.
  */
	public String getEncoding() {	return encoding; }

  /**
  * The language of the property value.
  */
  public String getLanguage() { return language; }

  /**
  * Creates a new property object.
  */
  public DavProperty() {
    // The default namespace is "DAV:", with an empty name, kind 0 and empty encoding, language and
    // value.
    this("DAV:", "", 0, "", "", "");
  }

  /**
  * Creates a new property object.
  */
  public DavProperty(String name) {
    this("DAV:", name, 0, "", "", "");
  }

  /**
  * Creates a new property object.
  */
  public DavProperty(String namespace, String name, int kind, String encoding, String language, String value) {
    this.namespace = namespace;
    this.name = name;
    this.kind = kind;
    this.encoding = encoding;
    this.language = language;
    this.value = value;
  }

  public void setValue(String value) { this.value = value; }
  public void setName(String name) { this.name = name; }
  public void setNamespace(String namespace) { this.namespace = namespace; }
  public void setKind(int kind) { this.kind = kind; }
  
  public void setEncoding(String encoding) { this.encoding = encoding; }
	
	public void setLanguage(String language) { this.language = language; }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Uses the base clone, so the copy has the same field values as this object.
    return super.clone();
  }
  
}
