/*
 * Wraps a native RssItem, one RSS feed item, and passes each property straight through to it.
 * Getters read from the delegate on each call; setters hand the value on and rethrow a
 * ProtocolException as TelteTixException. The package-private constructor and getDelegate let
 * RSSItemList share native items without copying, while clone gives a wrapper over a cloned
 * delegate.
 */
package teltetix;

import QuabeTix.RssItem;

/**
 * This type is an object-oriented wrapper for the native RssItem type. It holds
 * the data that represents an item from the channel in an RSS feed.
 */
public class RSSItem implements Cloneable {

	// private delegate
	private RssItem delegate = null;

	/**
	 * Default constructor.
	 */
	public RSSItem() {
		// A new native item is made, so the fields start as RssItem's no-argument constructor
		// leaves them.
		delegate = new RssItem();
	}

	// internal constructor
	RSSItem(RssItem delegate) {
		// The reference is kept, not copied, so edits here reach every holder of this native item,
		// including a list that wrapped it.
		this.delegate = delegate;
	}

	public RSSItem(String searchAttribute, String searchValue) {
		// Both strings go to the native constructor unchanged and are not kept by this class.
		delegate = new RssItem(searchAttribute, searchValue);
	}

	// internal
	RssItem getDelegate() {
		// Returns the live delegate that RSSItemList.unwrap uses.
		return delegate;
	}

	public String getAuthor() {
		return delegate.getAuthor();
	}

	public void setAuthor(String value) throws TelteTixException {
		try {
			// The value goes to the delegate unchanged. A ProtocolException becomes an
			// TelteTixException, the same as in every setter here.
			delegate.setAuthor(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getCategory() {
		return delegate.getCategory();
	}

	public void setCategory(String value) throws TelteTixException {
		try {
			delegate.setCategory(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getCategoryDomain() {
		return delegate.getCategoryDomain();
	}

	public void setCategoryDomain(String value) throws TelteTixException {
		try {
			delegate.setCategoryDomain(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getComments() {
		return delegate.getComments();
	}

	public void setComments(String value) throws TelteTixException {
		try {
			delegate.setComments(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getDescription() {
		return delegate.getDescription();
	}

	public void setDescription(String value) throws TelteTixException {
		try {
			delegate.setDescription(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getEnclosureLength() {
		// The enclosure length is a string and is not parsed or checked here.
		return delegate.getEnclosureLength();
	}

	public void setEnclosureLength(String value) throws TelteTixException {
		try {
			delegate.setEnclosureLength(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getEnclosureType() {
		return delegate.getEnclosureType();
	}

	public void setEnclosureType(String value) throws TelteTixException {
		try {
			delegate.setEnclosureType(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getEnclosureUrl() {
		return delegate.getEnclosureUrl();
	}

	public void setEnclosureUrl(String value) throws TelteTixException {
		try {
			delegate.setEnclosureUrl(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getGuid() {
		return delegate.getGuid();
	}

	public void setGuid(String value) throws TelteTixException {
		try {
			delegate.setGuid(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public boolean getGuidIsPermaLink() {
		// The wrapper names this GuidIsPermaLink, while the delegate calls it isPermaLink.
		return delegate.isPermaLink();
	}

	public void setGuidIsPermaLink(boolean value) throws TelteTixException {
		try {
			// Stored beside the guid, not derived from it; setting the guid does not change this
			// flag here.
			delegate.setPermaLink(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getItemXML() {
		// ItemXML maps to the delegate's xml property.
		return delegate.getXml();
	}

	public void setItemXML(String value) throws TelteTixException {
		try {
			delegate.setXml(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getLink() {
		return delegate.getLink();
	}

	public void setLink(String value) throws TelteTixException {
		try {
			delegate.setLink(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getPubDate() {
		// The publication date is an unparsed string.
		return delegate.getPubDate();
	}

	public void setPubDate(String value) throws TelteTixException {
		try {
			delegate.setPubDate(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getSource() {
		return delegate.getSource();
	}

	public void setSource(String value) throws TelteTixException {
		try {
			delegate.setSource(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getSourceURL() {
		// SourceURL maps to the delegate's getSourceUrl, a property separate from the source text.
		return delegate.getSourceUrl();
	}

	public void setSourceURL(String value) throws TelteTixException {
		try {
			delegate.setSourceUrl(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getTitle() {
		return delegate.getTitle();
	}

	public void setTitle(String value) throws TelteTixException {
		try {
			delegate.setTitle(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Clones the delegate, so the copy does not share its native item with this wrapper. A
		// CloneNotSupportedException propagates to the caller, such as RSSItemList.addAll, which
		// then adds the original.
		return new RSSItem((RssItem) delegate.clone());
	}

}
