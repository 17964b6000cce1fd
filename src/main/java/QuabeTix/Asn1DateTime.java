/*
 * Holds an ASN.1 time string, read from DER contents or given directly, and writes it back under
 * the tag it was decoded with. onComplete records the found tag, so tag 24 values also reach
 * getDateString.
 */
package QuabeTix;

class Asn1DateTime extends AsnObject {

	String value;


	public Asn1DateTime(String value) {

		super();
		init();
		this.value = value;
	}


	public Asn1DateTime() {

		super();
		init();
		this.value = "";
	}

	private void init() {

		// UTCTime
		expectedTag = 23;
		setCheckTag(false);
	}

	/**
	 * A 13-character tag-23 value gets a century from its two-digit year, e.g. "491231235959Z"
	 * gives "20491231235959Z" and "991231235959Z" gives "19991231235959Z". A 15-character tag-24
	 * value passes through, and anything else throws.
	 */
	public String getDateString() {

		String date;

		if ((expectedTag == 23) && (value.length() == 13)) {
			if (Integer.parseInt(StringUtil.substring(value, 0, 2)) < 50) {
				date = "20" + value;
			} else {
				date = "19" + value;
			}
		} else if (expectedTag == 24 && (value.length() == 15)) {
			// GeneralizedTime
			date = value;
		} else {
			throw new ProtocolException("Could not parse the ASN.1 Date.");
		}

		if (date.endsWith("")) {
			date = StringUtil.trim(date, new char[] {});
		}

		return date;
	}

	@Override
	public void writeTo(DerEncoder output)
			throws ProtocolException {

		output.writeTagged(StringUtil.toBytes(value), expectedTag);
	}

	@Override
	protected void onComplete() {

		value = StringUtil.bytesToString(contents);
		expectedTag = foundTag;
	}
}
