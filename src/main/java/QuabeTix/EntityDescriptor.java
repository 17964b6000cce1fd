/*
 * A documented item that also records an entity type, read from the parser's EntityType attribute
 * when built from XML and left empty by the no-argument constructor; cloning defers to the
 * superclass.
 */
package QuabeTix;

public class EntityDescriptor
  extends DocumentedItem
{
  private String entityType;
  
  public EntityDescriptor()
  {
    entityType = "";
  }
  
  public EntityDescriptor(String entityName, XmlParser p, int index) {
    super(entityName, p, index);
    entityType = p.getAttributeValueByName("EntityType");
  }
  
  public String getEntityType() {
    return entityType;
  }
  
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }
}
