package QuabeTix;

/**
 * Class representing one VTIMEZONE record in an iCalendar component.
 */
public class VTimeZone implements Cloneable {
	/**
	 * All fields start as non-null strings via reset(), so the length() checks and equals() calls
	 * below never see null unless a setter stores one.
	 */
	private String tzId;
	private String version;
	private String lastModified;
	private String url;
	private String standardDtStart;
	private String standardRRule;
	private String standardOffsetFrom;
	private String standardOffsetTo;
	private String standardName;
	private String daylightDtStart;
	private String daylightRRule;
	private String daylightOffsetFrom;
	private String daylightOffsetTo;
	private String daylightName;
	private String rawSource;

	/**
	 * Create a new VTimeZone.
	 */
	public VTimeZone() {
		reset();
	}

	/**
	 * Restores every field to its default; version becomes "2.0" and all others become empty.
	 */
	public void reset() {
		tzId				= "";
		version				= "2.0";
		lastModified		= "";
		url					= "";
		standardDtStart		= "";
		standardRRule		= "";
		standardOffsetFrom	= "";
		standardOffsetTo	= "";
		standardName		= "";
		daylightDtStart		= "";
		daylightRRule		= "";
		daylightOffsetFrom	= "";
		daylightOffsetTo	= "";
		daylightName		= "";
		rawSource			= "";
	}

	/**
	 * Version is left out on purpose because reset() makes it non-empty, so including it would
	 * make every object report data.
	 */
	boolean hasData() {
		return (tzId.length() > 0 || lastModified.length() > 0
			|| url.length() > 0 || rawSource.length() > 0
			|| standardDtStart.length() > 0 || standardRRule.length() > 0
			|| standardOffsetFrom.length() > 0
			|| standardOffsetTo.length() > 0
			|| standardName.length() > 0 || daylightDtStart.length() > 0
			|| daylightRRule.length() > 0 || daylightName.length() > 0
			|| daylightOffsetTo.length() > 0
			|| daylightOffsetFrom.length() > 0);
	}

	/**
	 * Write an iCalendar VTIMEZONE buffer (including BEGIN:VTIMEZONE and
	 * END:VTIMEZONE tags) from the information contained in this object.
	 *
	 * @return A string containing an iCalendar VTIMEZONE buffer, or an empty
	 *         string when this object holds no data.
	 */
	public String toVTimeZoneString() {
		// An object holding only defaults writes nothing at all, not even the BEGIN and END lines.
		if (!hasData()) {
			return "";
		}

		// Properties are written in order, so BEGIN must come first and END last for the block to
		// nest correctly.
		ContentLines contentLines = new ContentLines();

		CalDavClient.writeProperty(contentLines, "BEGIN", "VTIMEZONE");
		CalDavClient.writeProperty(contentLines, "TZID", tzId);
		CalDavClient.writeProperty(contentLines, "LAST-MODIFIED",
			lastModified);

		// A STANDARD sub-block is written only when at least one of its five fields is set; then
		// all five are written, empty or not.
		if (standardDtStart.length() > 0 || standardRRule.length() > 0
			|| standardOffsetFrom.length() > 0
			|| standardOffsetTo.length() > 0
			|| standardName.length() > 0) {

			CalDavClient.writeProperty(contentLines, "BEGIN", "STANDARD");
			CalDavClient.writeProperty(contentLines, "DTSTART",
				standardDtStart);
			CalDavClient.writeProperty(contentLines, "RRULE", standardRRule);
			CalDavClient.writeProperty(contentLines, "TZOFFSETFROM",
				standardOffsetFrom);
			CalDavClient.writeProperty(contentLines, "TZOFFSETTO",
				standardOffsetTo);
			CalDavClient.writeProperty(contentLines, "TZNAME", standardName);
			CalDavClient.writeProperty(contentLines, "END", "STANDARD");
		}

		// The DAYLIGHT sub-block follows the same rule as STANDARD and always comes after it.
		if (daylightDtStart.length() > 0 || daylightRRule.length() > 0
			|| daylightOffsetFrom.length() > 0
			|| daylightOffsetTo.length() > 0
			|| daylightName.length() > 0) {

			CalDavClient.writeProperty(contentLines, "BEGIN", "DAYLIGHT");
			CalDavClient.writeProperty(contentLines, "DTSTART",
				daylightDtStart);
			CalDavClient.writeProperty(contentLines, "RRULE", daylightRRule);
			CalDavClient.writeProperty(contentLines, "TZOFFSETFROM",
				daylightOffsetFrom);
			CalDavClient.writeProperty(contentLines, "TZOFFSETTO",
				daylightOffsetTo);
			CalDavClient.writeProperty(contentLines, "TZNAME",
				daylightName);
			CalDavClient.writeProperty(contentLines, "END", "DAYLIGHT");
		}

		// URL is parsed but never written here; version is neither parsed nor written.
		CalDavClient.writeProperty(contentLines, "END", "VTIMEZONE");

		return contentLines.getText();
	}

	/**
	 * Parse an XPath XML fragment.
	 *
	 * @param parser
	 *            The XPath element to parse.
	 */
	public void parse(XmlParser parser) throws ProtocolException {
		PathTextHelper helper = new PathTextHelper();
		String root = "/VCALENDAR/VTIMEZONE";

		if (!parser.hasNode(root)) {
			// No VTIMEZONE block: leave the current values untouched.
			return;
		}

		// Selects the VTIMEZONE node so getTagText() below returns that element's text.
		parser.assertXPath(root);

		// Once the block exists every field is overwritten, so a missing child element clears the
		// old value instead of keeping it.
		rawSource			= parser.getTagText();
		tzId				= helper.readText(parser,
								root + "/TZID");
		lastModified		= helper.readText(parser,
								root + "/LAST-MODIFIED");
		url					= helper.readText(parser,
								root + "/URL");
		standardDtStart		= helper.readText(parser,
								root + "/STANDARD/DTSTART");
		standardRRule		= helper.readText(parser,
								root + "/STANDARD/RRULE");
		standardOffsetFrom	= helper.readText(parser,
								root + "/STANDARD/TZOFFSETFROM");
		standardOffsetTo	= helper.readText(parser,
								root + "/STANDARD/TZOFFSETTO");
		standardName		= helper.readText(parser,
								root + "/STANDARD/TZNAME");
		daylightDtStart		= helper.readText(parser,
								root + "/DAYLIGHT/DTSTART");
		daylightRRule		= helper.readText(parser, root
								+ "/DAYLIGHT/RRULE");
		daylightOffsetFrom	= helper.readText(parser,
								root + "/DAYLIGHT/TZOFFSETFROM");
		daylightOffsetTo	= helper.readText(parser,
								root + "/DAYLIGHT/TZOFFSETTO");
		daylightName		= helper.readText(parser,
								root + "/DAYLIGHT/TZNAME");
	}

	/**
	 * Set the TZID (identifier) for this VTIMEZONE object.
	 *
	 * @param newVal
	 *            The TZID parameter.
	 */
	public void setTzId(String newVal) {
		tzId = newVal;
	}

	/**
	 * Set the LAST-MODIFIED value for this object.
	 *
	 * @param newVal
	 *            The value.
	 */
	public void setLastModified(String newVal) {
		lastModified = newVal;
	}

	/**
	 * Set the URL value for this object.
	 *
	 * @param newVal
	 *            The value.
	 */
	public void setUrl(String newVal) {
		url = newVal;
	}

	/**
	 * Set the DTSTART value of the STANDARD section.
	 *
	 * @param newVal
	 *            The value.
	 */
	public void setStandardDtStart(String newVal) {
		standardDtStart = newVal;
	}

	/**
	 * Set the RRULE value of the STANDARD section.
	 *
	 * @param newVal
	 *            The value.
	 */
	public void setStandardRRule(String newVal) {
		standardRRule = newVal;
	}

	/**
	 * Set the TZOFFSETFROM value of the STANDARD section.
	 *
	 * @param newVal
	 *            The value.
	 */
	public void setStandardOffsetFrom(String newVal) {
		standardOffsetFrom = newVal;
	}

	/**
	 * Set the TZOFFSETTO value of the STANDARD section.
	 *
	 * @param newVal
	 *            The value.
	 */
	public void setStandardOffsetTo(String newVal) {
		standardOffsetTo = newVal;
	}

	/**
	 * Set the TZNAME value of the STANDARD section.
	 *
	 * @param newVal
	 *            The value.
	 */
	public void setStandardName(String newVal) {
		standardName = newVal;
	}

	/**
	 * Set the DTSTART value of the DAYLIGHT section.
	 *
	 * @param newVal
	 *            The value.
	 */
	public void setDaylightDtStart(String newVal) {
		daylightDtStart = newVal;
	}

	/**
	 * Set the RRULE value of the DAYLIGHT section.
	 *
	 * @param newVal
	 *            The value.
	 */
	public void setDaylightRRule(String newVal) {
		daylightRRule = newVal;
	}

	/**
	 * Set the TZOFFSETFROM value of the DAYLIGHT section.
	 *
	 * @param newVal
	 *            The value.
	 */
	public void setDaylightOffsetFrom(String newVal) {
		daylightOffsetFrom = newVal;
	}

	/**
	 * Set the TZOFFSETTO value of the DAYLIGHT section.
	 *
	 * @param newVal
	 *            The value.
	 */
	public void setDaylightOffsetTo(String newVal) {
		daylightOffsetTo = newVal;
	}

	/**
	 * Set the TZNAME value of the DAYLIGHT section.
	 *
	 * @param newVal
	 *            The value.
	 */
	public void setDaylightName(String newVal) {
		daylightName = newVal;
	}

	/**
	 * Return the TZID (identifier) for this VTIMEZONE object.
	 *
	 * @return The string value.
	 */
	public String getTzId() {
		return tzId;
	}

	/**
	 * Get the LAST-MODIFIED value for this object.
	 *
	 * @return The string value.
	 */
	public String getLastModified() {
		return lastModified;
	}

	/**
	 * Get the URL value for this object.
	 *
	 * @return The string value.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Get the STANDARD->DTSTART value for this object.
	 *
	 * @return The string value.
	 */
	public String getStandardDtStart() {
		return standardDtStart;
	}

	/**
	 * Get the STANDARD->RRULE value for this object.
	 *
	 * @return The string value.
	 */
	public String getStandardRRule() {
		return standardRRule;
	}

	/**
	 * Get the STANDARD->TZOFFSETFROM value for this object.
	 *
	 * @return The string value.
	 */
	public String getStandardOffsetFrom() {
		return standardOffsetFrom;
	}

	/**
	 * Get the STANDARD->TZOFFSETTO value for this object.
	 *
	 * @return The string value.
	 */
	public String getStandardOffsetTo() {
		return standardOffsetTo;
	}

	/**
	 * Get the STANDARD->TZNAME value for this object.
	 *
	 * @return The string value.
	 */
	public String getStandardName() {
		return standardName;
	}

	/**
	 * Get the DAYLIGHT->DTSTART value for this object.
	 *
	 * @return The string value.
	 */
	public String getDaylightDtStart() {
		return daylightDtStart;
	}

	/**
	 * Get the DAYLIGHT->RRULE value for this object.
	 *
	 * @return The string value.
	 */
	public String getDaylightRRule() {
		return daylightRRule;
	}

	/**
	 * Get the DAYLIGHT->TZOFFSETFROM value for this object.
	 *
	 * @return The string value.
	 */
	public String getDaylightOffsetFrom() {
		return daylightOffsetFrom;
	}

	/**
	 * Get the DAYLIGHT->TZOFFSETTO value for this object.
	 *
	 * @return The string value.
	 */
	public String getDaylightOffsetTo() {
		return daylightOffsetTo;
	}

	/**
	 * Get the DAYLIGHT->TZNAME value for this object.
	 *
	 * @return The string value.
	 */
	public String getDaylightName() {
		return daylightName;
	}

	/**
	 * Clone this object.
	 *
	 * @return A copy of this object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// A shallow copy is enough because every field is an immutable String.
		return super.clone();
	}

	/**
	 * Copy an object.
	 *
	 * @param target
	 *            The object to copy from.
	 * @return Null if the target is null; otherwise a new object holding the
	 *         target's values, or default values if the target is not a
	 *         VTimeZone.
	 */
	public static VTimeZone copy(Object target) {
		if (target == null) {
			return null;
		}

		// A non-VTimeZone argument yields an object with reset() defaults rather than an
		// exception.
		VTimeZone copy = new VTimeZone();

		if (target instanceof VTimeZone) {
			copy.tzId = ((VTimeZone) target).tzId;
			copy.version = ((VTimeZone) target).version;
			copy.lastModified =
				((VTimeZone) target).lastModified;
			copy.url = ((VTimeZone) target).url;
			copy.standardDtStart =
				((VTimeZone) target).standardDtStart;
			copy.standardRRule =
				((VTimeZone) target).standardRRule;
			copy.standardOffsetFrom =
				((VTimeZone) target).standardOffsetFrom;
			copy.standardOffsetTo =
				((VTimeZone) target).standardOffsetTo;
			copy.standardName =
				((VTimeZone) target).standardName;
			copy.daylightDtStart =
				((VTimeZone) target).daylightDtStart;
			copy.daylightRRule =
				((VTimeZone) target).daylightRRule;
			copy.daylightOffsetFrom =
				((VTimeZone) target).daylightOffsetFrom;
			copy.daylightOffsetTo =
				((VTimeZone) target).daylightOffsetTo;
			copy.daylightName =
				((VTimeZone) target).daylightName;
			copy.rawSource = ((VTimeZone) target).rawSource;
		}

		return copy;
	}

	/**
	 * Check two objects for equality. A null argument compares as an object
	 * with default values.
	 *
	 * @param target
	 *            The first object.
	 * @param source
	 *            The second object.
	 * @return True for equality.
	 */
	public static boolean equalContents(Object target, Object source) {
		VTimeZone targ;
		VTimeZone sour;

		if (target == null) {
			targ = new VTimeZone();
		} else {
			// A non-null argument of another type throws ClassCastException here.
			targ = (VTimeZone) target;
		}

		if (source == null) {
			sour = new VTimeZone();
		} else {
			sour = (VTimeZone) source;
		}

		// All fields, including version and rawSource, must match; two objects that would write
		// the same output can still differ.
		return ((targ.tzId.equals(sour.tzId)) && (targ.version
			.equals(sour.version))
			&& (targ.lastModified.equals(sour.lastModified))
			&& (targ.url.equals(sour.url))
			&& (targ.standardDtStart.equals(sour.standardDtStart))
			&& (targ.standardRRule.equals(sour.standardRRule))
			&& (targ.standardOffsetFrom.equals(sour.standardOffsetFrom))
			&& (targ.standardOffsetTo.equals(sour.standardOffsetTo))
			&& (targ.standardName.equals(sour.standardName))
			&& (targ.daylightDtStart.equals(sour.daylightDtStart))
			&& (targ.daylightRRule.equals(sour.daylightRRule))
			&& (targ.daylightOffsetFrom.equals(sour.daylightOffsetFrom))
			&& (targ.daylightOffsetTo.equals(sour.daylightOffsetTo))
			&& (targ.daylightName.equals(sour.daylightName)) && (targ.rawSource
			.equals(sour.rawSource)));
	}
}
