package QuabeTix;

/**
 * Holds a static level value; apply changes nothing.
 */
class Settings{
	
	public static int level = 4;
	
	public static void apply(ProtocolSettings settings){
		// nothing to apply
	}
}
