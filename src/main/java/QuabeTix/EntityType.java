/*
 * Builds an entity type from the parser's current schema node. After the base class reads the
 * common properties, it collects the key property names and one SchemaAssociation per navigation
 * property by selecting numbered child nodes.
 */
package QuabeTix;

import java.util.Vector;

class EntityType extends PropertyList {

    private String[] keyProperties = null;
    private Vector navigationProperties = new Vector();

    public EntityType(String name, XmlParser xml, int entityModel) {
        super(name, xml, entityModel);

        String xPath = xml.getXPathResult();

        Vector keyVector = new Vector();
        int propRefIndex = 1;
        // XPath positions start at 1, and the loop stops at the first index that selects nothing.
        while (xml.selectNode(xPath + "/Key/PropertyRef[" + propRefIndex + "]")) {
            keyVector.add(xml.getAttributeValueByName("Name"));
            propRefIndex++;
        }

        // With no PropertyRef nodes, keyProperties stays null rather than becoming an empty array.
        if (keyVector.size() > 0) {
            keyProperties = new String[keyVector.size()];

            for (int i = 0; i < keyVector.size(); i++) {
                keyProperties[i] = (String) keyVector.get(i);
            }
        }

        int navPropIndex = 1;
        while (xml.selectNode(xPath + "/NavigationProperty[" + navPropIndex + "]")) {
            navigationProperties.add(new SchemaAssociation(this.getPrefix(), xml, entityModel));
            navPropIndex++;
        }

        xml.assertXPath(xPath);
    }

    public String[] getKeyProperties() {
        return keyProperties;
    }

    public Vector getNavigationProperties() {
        return navigationProperties;
    }
}
