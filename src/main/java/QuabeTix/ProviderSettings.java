/*
 * Holds the settings and error state shared by protocol components. Static fields hold line-ending
 * bytes and process-wide security choices, and the static block turns off the platform security
 * API on Dalvik. Each instance keeps a charset converter, an option bit set, the first reported
 * error and a sync object that guards error access. processConfigProperty reads or changes
 * settings by name, and subclasses override the empty hooks onError and onFinished.
 */
package QuabeTix;

import java.io.File;
import java.security.Security;
import java.util.Locale;

public class ProviderSettings
{
	/**
	 * The byte arrays are created with their lengths here and filled with CR (13) and LF (10) in
	 * the static block.
	 */
	public static final byte EMPTY_BYTES[] = new byte[0];
	public static final char EMPTY_CHARS[] = new char[0];
	public static final byte CR_BYTES[] = new byte[1];
	public static final byte LF_BYTES[] = new byte[1];
	public static final byte CRLF_BYTES[] = new byte[2];
	public static final byte DOUBLE_CRLF_BYTES[] = new byte[4];

	/**
	 * Falls back to CRLF when the line.separator property is unset.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");
	public static final byte LINE_SEPARATOR_BYTES[] = StringUtil.toBytes(LINE_SEPARATOR);
	public static final String FILE_SEPARATOR = File.separator;
	private static boolean isDalvik = false;
	public static boolean usePlatformSecurityApi = true;
	public static boolean useFipsApi = false;
	protected static boolean allowWeakAlgorithms = true;
	protected static boolean allowWeakKeyLengths = true;
	protected static int rngAlgorithm = 1;

	static {
		CR_BYTES[0] = 13;
		LF_BYTES[0] = 10;
		CRLF_BYTES[0] = 13;
		CRLF_BYTES[1] = 10;
		DOUBLE_CRLF_BYTES[0] = 13;
		DOUBLE_CRLF_BYTES[1] = 10;
		DOUBLE_CRLF_BYTES[2] = 13;
		DOUBLE_CRLF_BYTES[3] = 10;

		String vmName = System.getProperty("java.vm.name");
		// The VM name check is case-insensitive; with no name, the defaults stay.
		if (vmName != null && vmName.equalsIgnoreCase("Dalvik")) {
			isDalvik = true;

			// The platform security API is not used on Dalvik.
			usePlatformSecurityApi = false;
		}
	}

	protected MimeEncoding charsetConverter = new MimeEncoding(false);
	protected ProtocolException error = null;
	protected ProtocolException pendingError = null;
	protected boolean finished = false;
	protected Object syncObject = null;
	public boolean disabled = false;
	protected int options = 0;

	public static boolean isDalvik() {
		return isDalvik;
	}

	public static void setUsePlatformSecurityApi(boolean usePlatformSecurity) {

		if (usePlatformSecurity == true && isDalvik()) {
			// The UsePlatformSecurityAPI functionality is unavailable in current platform.
			throw new ProtocolException(702, "The 'UsePlatformSecurityAPI' functionality is unavailable in current platform.");
		}

		usePlatformSecurityApi = usePlatformSecurity;
	}

	/**
	 * setSyncObject runs first, so a null sync object throws error 202 before the charset mode is
	 * set.
	 */
	protected ProviderSettings(Object syncObject) {
		setSyncObject(syncObject);
		setCharsetMode(getDefaultCharsetMode());
	}

	/**
	 * Changes only bit 0 and leaves the other option bits, such as the FIPS bit 0x40000000, as
	 * they are.
	 */
	public void setOptionBit(boolean isSet) {
		if (isSet) {
			options |= 0x1;
		} else {
			options &= ~0x1;
		}
	}

	public void setOptions(int options) {
		this.options = options;
	}

	public boolean hasCustomOptions() {
		if (options != 0)
			return true;
		
		// Turning off the platform security API counts as custom only off Dalvik, since on Dalvik
		// that is the default.
		if (usePlatformSecurityApi == false && !isDalvik())
			return true;

		return false;
	}

	public MimeEncoding getCharsetConverter() {
		return charsetConverter;
	}

	public void closeOnce() {
		try {
			// The flag is true only on the first call; later calls pass false. finished is set in
			// finally, so it is set even if onFinished throws.
			boolean wasClosedSuccessful = !finished;
			onFinished(wasClosedSuccessful);
		} finally {
			finished = true;
		}
	}

	public Object getSyncObject() {
		return syncObject;
	}

	public void setSyncObject(Object syncObject) {
		if (syncObject == null) {
			throw new ProtocolException(202, "Synchronization object cannot be null.");
		}

		this.syncObject = syncObject;
	}

	protected int getDefaultCharsetMode() {

		Locale locale = Locale.getDefault();
		// A Japanese locale gives charset mode 1, any other locale mode 0.
		if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
			return 1;
		} else {
			return 0;
		}
	}

	public void setCharsetMode(int value) {
		charsetConverter.setMode(value);
	}

	public int getCharsetMode() {
		return charsetConverter.getMode();
	}

	public void setCharsetPair(String pair) {
		charsetConverter.setCharsetPair(pair);
	}

	public String getCharset() {
		return charsetConverter.getCharsetPair();
	}

	// Keeps only the first error until it is cleared with null.
	public void setError(Exception e) {
		synchronized (syncObject) {
			if (e == null) {
				error = null;
			} else if (error == null) {
				error = e instanceof ProtocolException ? (ProtocolException) e : new ProtocolException(e);
			}
		}
	}

	protected ProtocolException getError() {
		return error;
	}

	/**
	 * At most one error is thrown per call: error first, then pendingError on a later call. Each
	 * is cleared in finally as it is thrown, so it is reported once.
	 */
	protected void throwPendingError() throws ProtocolException {
		synchronized (syncObject) {

			if (error != null) {
				try {
					throw error;
				} finally {
					error = null;
				}
			}

			if (pendingError != null) {
				try {
					throw pendingError;
				} finally {
					pendingError = null;
				}
			}
		}
	}

	/**
	 * An entry holding only a name is a query and returns the current value as text; an entry with
	 * a value sets the setting and returns an empty string. An unknown name throws error 202.
	 */
	protected String processConfigProperty(ConfigEntry e) throws ProtocolException {

		if (e.matchesName("UsePlatformSecurityAPI")) {
			if (e.isNameOnly()) {
				return usePlatformSecurityApi + "";
			}
			setUsePlatformSecurityApi(e.getBoolean());
		} else if (e.matchesName("UseInternalSecurityAPI") ||
				e.matchesName("UseManagedSecurityAPI")) {
			if (e.isNameOnly()) {
				return !usePlatformSecurityApi + "";
			}
			// These two names are the inverse of UsePlatformSecurityAPI, so true here turns the
			// platform API off.
			setUsePlatformSecurityApi(!e.getBoolean());
		} else if (e.matchesName("UseFIPSCompliantAPI")) {
			if (e.isNameOnly()) {
				return useFipsApi + "";
			}

			// Enabling FIPS requires the BCFIPS provider to be registered and in approved-only
			// mode; disabling needs no checks.
			if (e.getBoolean() == true) {
				// FIPS API usage has been selected.
				if (Security.getProvider("BCFIPS") == null) {
					throw new ProtocolException("The required FIPS security provider 'BCFIPS' could not be found.");
				}

				// The approved-only mode is queried through reflection.
				try {
					// Reflection lets this compile and run without the FIPS library on the
					// classpath until FIPS is asked for.
					Class crClass = Class.forName("org.bouncycastle.crypto.CryptoServicesRegistrar");
					boolean inFipsMode = (boolean) crClass.getDeclaredMethod("isInApprovedOnlyMode").invoke(crClass);

					if (inFipsMode != true) {
						throw new ProtocolException(
								"The FIPS security provider 'BCFIPS' is not configured to operate in FIPS only mode. " +
										"The Java system property 'org.bouncycastle.fips.approved_only' must be set to 'true' " +
										"to enforce FIPS approved only mode."
						);
					}
				} catch (Exception _e) {
					// The ProtocolException thrown above for a non-approved mode is caught here
					// too and rethrown with code 702, its message appended.
					throw new ProtocolException(702, "Verification of FIPS only mode for the 'BCFIPS' security provider failed: " + _e.getMessage());
				}

				options |= 0x40000000;
			} else {
				options &= ~0x40000000;
			}

			// The flag and provider selection change only after any checks have passed, so a
			// failed check leaves FIPS off.
			useFipsApi = e.getBoolean();
			CryptoProvider.selectProvider(useFipsApi);
		} else if (e.matchesName("CryptoProvider")) {
			if (e.isNameOnly()) {
				return CryptoProvider.getDefaultProvider().getName();
			}
			CryptoProvider.setDefaultProvider(e.getValue());
		} else if (e.matchesName("charset") || e.matchesName("encoding")) {
			if (e.isNameOnly()) {
				return getCharset();
			}
			setCharsetPair(e.getRawValue());
		} else if (e.matchesName("charsetmode")) {
			if (e.isNameOnly()) {
				return getCharsetMode() + "";
			}
			setCharsetMode(e.getInteger());
		} else if (e.matchesName("AllowWeakAlgorithms")) {
			if (e.isNameOnly()) {
				return allowWeakAlgorithms + "";
			}
			allowWeakAlgorithms = e.getBoolean();
		} else if (e.matchesName("AllowWeakKeyLengths")) {
			if (e.isNameOnly()) {
				return allowWeakKeyLengths + "";
			}
			allowWeakKeyLengths = e.getBoolean();
		} else if (e.matchesName("RNGAlgorithm")) {
			if (e.isNameOnly()) {
				return rngAlgorithm + "";
			}
			rngAlgorithm = e.getInteger();
		} else {
			throw new ProtocolException(202, "Unknown config property name \"" + e.getName() + "\".");
		}

		return "";
	}

	public String getConfigProperty(String name) throws ProtocolException {
		// The entry holds only the name, and processConfigProperty decides from isNameOnly whether
		// it is handled as a query.
		return processConfigProperty(new ConfigEntry(name));
	}

	public void setFallbackMode(boolean fallbackOn) throws ProtocolException {
		// nothing by default
	}

	public void setErrorFrom(ProtocolException pe) {
		if (pe != null) {
			// A null exception reports code 0 with the message "OK".
			onError(pe.getErrorCode(), pe.getMessage());
		} else {
			onError(0, "OK");
		}
	}

	public void onError(int errorCode, String message) {
		// nothing by default, override in the subclass
	}

	public void onFinished(boolean wasClosedSuccessful) {
		// nothing by default, override in the subclass
	}

	public boolean isReusable() {
		return false;
	}

	public int lengthOf(String s) {
		return s.length();
	}

	/**
	 * Parses an optional sign and the digits after it, ignoring the rest. "-12ab" scans to index 3
	 * and parses "-12" as -12; "+7" starts past the plus and gives 7. Null, empty, "abc", a lone
	 * sign or a value too large for an int all make the parse fail or skip, giving 0.
	 */
	public int parseLeadingInt(String s) {
		if (s == null || s.length() == 0) {
			return 0;
		}

		int markerLength = 0;
		if (('-' == s.charAt(0)) || ('+' == s.charAt(0))) {
			markerLength = 1;
		}

		int firstInvalidCharFound = markerLength;
		while (firstInvalidCharFound < s.length() && s.charAt(firstInvalidCharFound) >= '0' && s.charAt(firstInvalidCharFound) <= '9') {
			firstInvalidCharFound++;
		}

		try {
			return Integer.parseInt(StringUtil.substring(s, (('-' == s.charAt(0)) ? (markerLength - 1) : markerLength), firstInvalidCharFound));
		} catch (Exception e) {
		}
		return 0;
	}

}
