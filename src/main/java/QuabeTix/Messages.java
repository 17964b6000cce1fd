/*
 * Looks up a localized string under a fixed code, returning the empty string instead when the
 * release check on ProtocolSettings.androidRelease fails.
 */
package QuabeTix;

class Messages {
	public static String localize(String name, String defaultValue) {
		return Messages.localizeWithCode(-2147483647, name, defaultValue);
	}
	
	private static String localizeWithCode (int code, String name, String defaultValue) {
		boolean quiet = !StringUtil.isAtLeast(ProtocolSettings.androidRelease);
		
		if (quiet)
			return "";
		
		return RegistryAccess.readString(code, name, defaultValue);
	}
}
