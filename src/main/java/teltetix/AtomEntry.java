/*
 * Presents an Atom entry as string and int properties by delegating every getter and setter to one
 * wrapped XmlEntry, which holds all of the state. Setters pass the value through unchanged and
 * rethrow ProtocolException as TelteTixException. The package-private constructor and
 * getWrappedEntry let AtomEntryList store the native entries and hand out wrappers around them.
 * clone builds a new wrapper around a cloned XmlEntry.
 */
package teltetix;

import QuabeTix.ProtocolException;
import QuabeTix.XmlEntry;

public class AtomEntry implements Cloneable {

	/**
	 * This is the only backing object: every property is read from and written to it. Two wrappers
	 * built around the same XmlEntry therefore see each other's changes. Each constructor replaces
	 * the null initializer.
	 */
	private XmlEntry wrappedEntry = null;


	/**
	 * Int codes for the text-type properties. The *TextType accessors pass ints to and from the
	 * wrapped entry without comparing them with these constants.
	 */
	public static final int ttText = 0;
	public static final int ttHTML = 1;
	public static final int ttXHTML = 2;

	/**
	 * Starts from an empty native entry, which is then filled through the setters or setEntryXML.
	 */
	public AtomEntry() {
		this.wrappedEntry = new XmlEntry();
	}

	/**
	 * Package-private constructor that wraps an existing native entry without copying it.
	 * AtomEntryList.wrap and clone use it, so edits made through this wrapper change that same
	 * XmlEntry.
	 */
	AtomEntry(XmlEntry xe) {
		wrappedEntry = xe;
	}

	/**
	 * The XML text goes to XmlEntry unchanged. Unlike setEntryXML, this constructor declares no
	 * checked exception.
	 */
	public AtomEntry(String xml) {
		wrappedEntry = new XmlEntry(xml);
	}

	/**
	 * Both strings go unchanged to XmlEntry's two-argument constructor, in the same order.
	 */
	public AtomEntry(String xml, String xmlfeed) {
		wrappedEntry = new XmlEntry(xml, xmlfeed);
	}
	
	/**
	 * Argument order must match XmlEntry's (xml, source, xmlfeed), so the source string sits
	 * between the entry and feed strings.
	 */
	public AtomEntry(String xml, String source, String xmlfeed) {
		wrappedEntry = new XmlEntry(xml, source, xmlfeed);
	}

	/**
	 * Returns the live backing entry rather than a copy. AtomEntryList.unwrap relies on this to
	 * store the same object it wraps.
	 */
	XmlEntry getWrappedEntry() {
		return wrappedEntry;
	}

	// AuthorEmail
	public String getAuthorEmail() {
		return wrappedEntry.getAuthorEmail();
	}
	/**
	 * Each setter converts the library's ProtocolException into TelteTixException so callers see a
	 * single checked exception type.
	 */
	public void setAuthorEmail(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setAuthorEmail(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// AuthorName
	public String getAuthorName() {
		return wrappedEntry.getAuthorName();
	}
	public void setAuthorName(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setAuthorName(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// AuthorUri
	public String getAuthorUri() {
		return wrappedEntry.getAuthorUri();
	}
	public void setAuthorUri(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setAuthorUri(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// CategoryLabel
	public String getCategoryLabel() {
		return wrappedEntry.getCategoryLabel();
	}
	public void setCategoryLabel(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setCategoryLabel(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// CategoryScheme
	public String getCategoryScheme() {
		return wrappedEntry.getCategoryScheme();
	}
	public void setCategoryScheme(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setCategoryScheme(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// CategoryTerm
	public String getCategoryTerm() {
		return wrappedEntry.getCategoryTerm();
	}
	public void setCategoryTerm(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setCategoryTerm(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Content
	public String getContent() {
		// Content text and its text type are separate properties, and setting one here does not
		// touch the other.
		return wrappedEntry.getContent();
	}
	public void setContent(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setContent(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// ContentTextType
	public int getContentTextType() {
		// ContentTextType maps to XmlEntry's ContentType. The int is not range-checked here, so
		// values outside ttText..ttXHTML reach the wrapped entry unchanged.
		return wrappedEntry.getContentType();
	}
	public void setContentTextType(int newVal) throws TelteTixException {
		try {
			wrappedEntry.setContentType(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// ContributorEmail
	public String getContributorEmail() {
		return wrappedEntry.getContributorEmail();
	}
	public void setContributorEmail(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setContributorEmail(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// ContributorName
	public String getContributorName() {
		return wrappedEntry.getContributorName();
	}
	public void setContributorName(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setContributorName(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// ContributorUri
	public String getContributorUri() {
		return wrappedEntry.getContributorUri();
	}
	public void setContributorUri(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setContributorUri(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Copyright
	public String getCopyright() {
		return wrappedEntry.getCopyright();
	}
	public void setCopyright(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setCopyright(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Created
	public String getCreated() {
		return wrappedEntry.getCreated();
	}
	public void setCreated(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setCreated(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// EntryXML
	public String getEntryXML() {
		// EntryXML reads through getXml, but its setter goes through parseXml rather than a plain
		// property write.
		return wrappedEntry.getXml();
	}
	/**
	 * Parse failures surface as TelteTixException through the same wrapping as the other setters.
	 */
	public void setEntryXML(String newVal) throws TelteTixException {
		try {
			// Parses into the existing entry instead of replacing wrappedEntry, so lists and
			// wrappers that share this XmlEntry see the new contents.
			wrappedEntry.parseXml(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// ID
	public String getId() {
		return wrappedEntry.getId();
	}
	public void setId(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setId(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Issued
	public String getIssued() {
		return wrappedEntry.getIssued();
	}
	public void setIssued(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setIssued(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// LinkHref
	public String getLinkHref() {
		return wrappedEntry.getLinkHref();
	}
	public void setLinkHref(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setLinkHref(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// LinkHrefLang
	public String getLinkHrefLang() {
		// The casing differs: this class's HrefLang property is XmlEntry's Hreflang.
		return wrappedEntry.getLinkHreflang();
	}
	public void setLinkHrefLang(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setLinkHreflang(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// LinkLength
	public String getLinkLength() {
		// Link length is carried as a string in both directions, and no numeric conversion happens
		// here.
		return wrappedEntry.getLinkLength();
	}
	public void setLinkLength(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setLinkLength(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// LinkRel
	public String getLinkRel() {
		return wrappedEntry.getLinkRel();
	}
	public void setLinkRel(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setLinkRel(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// LinkTitle
	public String getLinkTitle() {
		return wrappedEntry.getLinkTitle();
	}
	public void setLinkTitle(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setLinkTitle(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// LinkType
	public String getLinkType() {
		return wrappedEntry.getLinkType();
	}
	public void setLinkType(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setLinkType(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Modified
	public String getModified() {
		return wrappedEntry.getModified();
	}
	public void setModified(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setModified(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Published
	public String getPublished() {
		return wrappedEntry.getPublished();
	}
	public void setPublished(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setPublished(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Rights
	public String getRights() {
		return wrappedEntry.getRights();
	}
	public void setRights(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setRights(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// RightsTextType
	public int getRightsTextType() {
		// RightsTextType maps to XmlEntry's RightsType. As with the other text-type setters, the
		// int is forwarded unchecked.
		return wrappedEntry.getRightsType();
	}
	public void setRightsTextType(int newVal) throws TelteTixException {
		try {
			wrappedEntry.setRightsType(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Source
	public String getSource() {
		return wrappedEntry.getSource();
	}
	public void setSource(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setSource(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Summary
	public String getSummary() {
		return wrappedEntry.getSummary();
	}
	public void setSummary(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setSummary(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// SummaryTextType
	public int getSummaryTextType() {
		// SummaryTextType maps to XmlEntry's SummaryType.
		return wrappedEntry.getSummaryType();
	}
	public void setSummaryTextType(int newVal) throws TelteTixException {
		try {
			wrappedEntry.setSummaryType(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Title
	public String getTitle() {
		return wrappedEntry.getTitle();
	}
	public void setTitle(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setTitle(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// TitleTextType
	public int getTitleTextType() {
		// TitleTextType maps to XmlEntry's TitleType.
		return wrappedEntry.getTitleType();
	}
	public void setTitleTextType(int newVal) throws TelteTixException {
		try {
			wrappedEntry.setTitleType(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Updated
	public String getUpdated() {
		return wrappedEntry.getUpdated();
	}
	public void setUpdated(String newVal) throws TelteTixException {
		try {
			wrappedEntry.setUpdated(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	/**
	 * The copy wraps whatever XmlEntry.clone returns rather than this.wrappedEntry. Any
	 * CloneNotSupportedException from it reaches the caller, and AtomEntryList.addAll handles that
	 * by inserting the original entry instead.
	 */
	public Object clone() throws CloneNotSupportedException {
		return new AtomEntry((XmlEntry)this.wrappedEntry.clone());
	}
}
