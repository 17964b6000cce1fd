/*
 * Holds the name, prefix and documentation texts of an item read from XML through the parser. For
 * loaded versions below 2, the summary and long description come from child Documentation nodes;
 * later versions leave them empty unless set.
 */
package QuabeTix;

abstract class DocumentedItem extends BaseRecord2 {
	private String prefix = "";
	private String name = "";
	private String longDescription = "";
	private String summary = "";
	
	protected int version = 1;
	
	public DocumentedItem(){
		
	}
	
	public DocumentedItem(String prefix, XmlParser parser, int loadedVersion){
		this.prefix = prefix;
		name = parser.getAttributeValueByName("Name");

		if (loadedVersion < 2){
			String nodePath = parser.getXPathResult();
			if (parser.selectNode(nodePath + "/Documentation/Summary")){
				summary = parser.getNodeContent();
			}
			
			if (parser.selectNode(nodePath + "/Documentation/LongDescription")){
				longDescription = parser.getNodeContent();
			}
			
			// Re-selects the node path saved before the Documentation lookups.
			parser.assertXPath(nodePath);
		}
		
		version = loadedVersion;
	}
	
	public String getPrefix(){
		return prefix;
	}
	
	public String getName(){
		return name;
	}
	
	public String getLongDescription(){
		return longDescription;
	}
	
	public void setLongDescription(String value){
		longDescription = value;
	}
	
	public String getSummary(){
		return summary;
	}
	
	public void setSummary(String value){
		summary = value;
	}
	
	protected String stripPrefix(String value){
		if (TextUtils.isNullOrEmpty(value)){
			return value;
		}
		
		// Example: prefix "ns" and value "ns.Item" give "Item", while "nsItem" or "other.Item"
		// come back unchanged.
		if (value.startsWith(prefix + ".")){
			// Skips the prefix and the dot after it.
			return value.substring(prefix.length() + 1);
		}
		
		return value;
	}

}
