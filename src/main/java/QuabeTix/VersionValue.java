package QuabeTix;

/**
 * The version field of a certificate: 0, 1 and 2 stand for V1, V2 and V3.
 */
class VersionValue {
	int number;

	VersionValue(int number) {
		this.number = number;
	}
}
