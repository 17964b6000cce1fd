/*
 * Wraps a native RssChannel and passes each channel property straight through to it as a string.
 * Getters read from the delegate on every call, and setters hand the value on and turn a
 * ProtocolException into a TelteTixException. The package-private constructor and getDelegate let
 * RSSChannelList wrap and unwrap native channels without copying them. clone produces a wrapper
 * around a cloned delegate.
 */
package teltetix;

import QuabeTix.RssChannel;

/**
 * This type is an object-oriented wrapper for the native RssChannel type.
 * It holds the data that represents information about an RSS channel.
 */
public class RSSChannel implements Cloneable {

	// private delegate
	private RssChannel delegate = null;

	/**
	 * Default constructor.
	 */
	public RSSChannel() {
		// A fresh native channel is made here, so the property values start as whatever
		// RssChannel's no-argument constructor sets.
		delegate = new RssChannel();
	}

	// internal constructor
	RSSChannel(RssChannel delegate) {
		// The object is stored, not copied, so a change made through this wrapper is seen by
		// anything else holding the same native channel, such as the list that wrapped it.
		this.delegate = delegate;
	}

	public RSSChannel(String searchAttribute, String searchValue) {
		// Both strings go to the native constructor as they are; this class neither checks nor
		// keeps them.
		delegate = new RssChannel(searchAttribute, searchValue);
	}

	// internal
	RssChannel getDelegate() {
		// Returns the live native object that RSSChannelList.unwrap relies on; changing it changes
		// this wrapper too.
		return delegate;
	}

	public String getCategory() {
		// Nothing is cached here, so each getter returns the delegate's current value.
		return delegate.getCategory();
	}

	public void setCategory(String value) throws TelteTixException {
		try {
			// The value is passed through unchanged, and validation is left to the delegate. A
			// ProtocolException is rethrown as TelteTixException, the same as in every setter of
			// this class.
			delegate.setCategory(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getCategoryDomain() {
		// Category and its domain are separate properties; this class does not keep them in step.
		return delegate.getCategoryDomain();
	}

	public void setCategoryDomain(String value) throws TelteTixException {
		try {
			delegate.setCategoryDomain(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getCopyright() {
		return delegate.getCopyright();
	}

	public void setCopyright(String value) throws TelteTixException {
		try {
			delegate.setCopyright(value);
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

	public String getDocs() {
		return delegate.getDocs();
	}

	public void setDocs(String value) throws TelteTixException {
		try {
			delegate.setDocs(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getGenerator() {
		return delegate.getGenerator();
	}

	public void setGenerator(String value) throws TelteTixException {
		try {
			delegate.setGenerator(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getImageDescription() {
		return delegate.getImageDescription();
	}

	public void setImageDescription(String value) throws TelteTixException {
		try {
			delegate.setImageDescription(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getImageHeight() {
		// Image height is a string here and is not parsed, so any text, numeric or not, goes to
		// the delegate unchanged.
		return delegate.getImageHeight();
	}

	public void setImageHeight(String value) throws TelteTixException {
		try {
			delegate.setImageHeight(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getImageLink() {
		return delegate.getImageLink();
	}

	public void setImageLink(String value) throws TelteTixException {
		try {
			delegate.setImageLink(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getImageTitle() {
		return delegate.getImageTitle();
	}

	public void setImageTitle(String value) throws TelteTixException {
		try {
			delegate.setImageTitle(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getImageUrl() {
		return delegate.getImageUrl();
	}

	public void setImageUrl(String value) throws TelteTixException {
		try {
			delegate.setImageUrl(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getImageWidth() {
		// Width, like height, is kept as a string with no range or number check in this class.
		return delegate.getImageWidth();
	}

	public void setImageWidth(String value) throws TelteTixException {
		try {
			delegate.setImageWidth(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getLanguage() {
		return delegate.getLanguage();
	}

	public void setLanguage(String value) throws TelteTixException {
		try {
			delegate.setLanguage(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getLastBuildDate() {
		// The build date is a plain string; no date parsing or formatting happens in this class.
		return delegate.getLastBuildDate();
	}

	public void setLastBuildDate(String value) throws TelteTixException {
		try {
			delegate.setLastBuildDate(value);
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

	public String getManagingEditor() {
		return delegate.getManagingEditor();
	}

	public void setManagingEditor(String value) throws TelteTixException {
		try {
			delegate.setManagingEditor(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getPubDate() {
		// The publication date is also passed through as an unparsed string.
		return delegate.getPubDate();
	}

	public void setPubDate(String value) throws TelteTixException {
		try {
			delegate.setPubDate(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getSkipDays() {
		// Skip days are one string; this class does not split or check the entries.
		return delegate.getSkipDays();
	}

	public void setSkipDays(String value) throws TelteTixException {
		try {
			delegate.setSkipDays(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getSkipHours() {
		// Skip hours are likewise one string, not a list of numbers.
		return delegate.getSkipHours();
	}

	public void setSkipHours(String value) throws TelteTixException {
		try {
			delegate.setSkipHours(value);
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

	public String getTtl() {
		// The time-to-live is a string and is not turned into a number here.
		return delegate.getTtl();
	}

	public void setTtl(String value) throws TelteTixException {
		try {
			delegate.setTtl(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getWebMaster() {
		return delegate.getWebMaster();
	}

	public void setWebMaster(String value) throws TelteTixException {
		try {
			delegate.setWebMaster(value);
		} catch (QuabeTix.ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The new wrapper gets a cloned delegate, so it does not share its native object with this
		// one. A CloneNotSupportedException from the delegate propagates, which is what sends
		// RSSChannelList.addAll to its fallback of adding the original.
		return new RSSChannel((RssChannel) delegate.clone());
	}

}
