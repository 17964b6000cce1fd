package QuabeTix;

/**
 *  Used to store one WebDAV item property.
 */

public class DavProperty extends BaseRecord2 { 
  
  private String namespace;
  private String name;
  private int operation;
  private String status;
  private String value;
  private String attr;

  public String getAttr() { return attr; }
  public String getName() { return name; }
	public String getNamespace() { return namespace; }
	public int getOperation() { return operation; }
	
	/**
  * The status of the property.
  */
	public String getStatus() {	return status; }

  /**
  * The property value.
  */
  public String getValue() { return value; }

  /**
  * Creates a new property object.
  */
  public DavProperty() {
    // The default namespace is "DAV:", with an empty name, operation 0 and empty status, value and
    // attr.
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
  public DavProperty(String namespace, String name, int operation, String status, String value, String attr) {
    this.namespace = namespace;
    this.name = name;
    this.operation = operation;
    this.status = status;
    this.value = value;
    this.attr = attr;
  }

  public void setAttr(String attr) { this.attr = attr; }
  public void setName(String name) { this.name = name; }
  public void setNamespace(String namespace) { this.namespace = namespace; }
  public void setOperation(int operation) { this.operation = operation; }
  
  public void setStatus(String status) { this.status = status; }
	
	public void setValue(String value) { this.value = value; }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Uses the base clone, so the copy has the same field values as this object.
    return super.clone();
  }
  
}
