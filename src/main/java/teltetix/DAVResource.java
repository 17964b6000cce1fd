/*
 * Wraps a DavResource core and reads its content language, length, type, display name,
 * last-modified value and URI, all as strings. There are no setters, and clone wraps a clone of
 * the core.
 */
package teltetix;

import QuabeTix.DavResource;

public class DAVResource implements Cloneable {

	private DavResource core = null;

	public DAVResource() {
		core = new DavResource();
	}

	/**
	 * Wraps an existing core without copying it.
	 */
	DAVResource(DavResource core) {
		this.core = core;
	}

	DavResource getCore() {
		return core;
	}

	public String getContentLanguage() {
		return core.getContentLanguage();
	}

	public String getContentLength() {
		return core.getContentLength();
	}

	public String getContentType() {
		return core.getContentType();
	}

	public String getDisplayName() {
		return core.getDisplayName();
	}

	public String getLastModified() {
		return core.getLastModified();
	}

	public String getResourceURI() {
		return core.getResourceUri();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		DavResource coreClone = (DavResource)core.clone();
		return new DAVResource(coreClone);
	}
}
