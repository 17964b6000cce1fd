package QuabeTix;

/**
 * A navigation link of an OData entry: its title, the resource path it points at and its rel.
 */
public class EntryLink extends BaseRecord2 {

	private String title = "";
	private String resourcePath = "";
	private String rel = "";

	public EntryLink() {
	}

	public EntryLink(String title, String resourcePath, String rel) {
		this.title = title;
		this.resourcePath = resourcePath;
		this.rel = rel;
	}

	public String getTitle() { return title; }
	public String getResourcePath() { return resourcePath; }
	public String getRel() { return rel; }
}
