/*
 * Holds a URI and local name, which start empty, and two type objects, which start null.
 */
package QuabeTix;

class NameBinding
{
  String uri;
  String localName;
  BaseRecord schemaType;
  DataSourceAdapter valueType;
  NameBinding()
  {
    uri = "";
    localName = "";
    schemaType = null;
    valueType = null;
  }
}
