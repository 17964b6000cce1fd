/*
 * Wraps a native EntryLink and exposes its resource path and title. The package-private
 * constructor and accessor let the list class move between wrapper and native link.
 */
package teltetix;

import QuabeTix.EntryLink;

public class ODataEntryLink implements Cloneable {

	private EntryLink nativeLink = null;

	public ODataEntryLink()
	{
		nativeLink = new EntryLink();
	}

	ODataEntryLink(EntryLink link)
	{
		nativeLink = link;
	}

	EntryLink getNativeLink()
	{
		return nativeLink;
	}

	public String getResourcePath() {
		return nativeLink.getResourcePath();
	}

	public String getTitle() {
		return nativeLink.getTitle();
	}

	public Object clone() throws CloneNotSupportedException
	{
		return new ODataEntryLink((EntryLink)nativeLink.clone());
	}

}
