/*
 * An ASN.1 object built with checkSet off that adopts the tag it found once decoding completes.
 */
package QuabeTix;

class DisabledExtension extends AsnObject {
	public DisabledExtension() {
		checkSet = false;
	}

	@Override
	protected void onComplete() {
		adoptFoundTag();
	}
}
