/*
 * Algorithm parameters for MGF1 (1.2.840.113549.1.1.8) over SHA-1 (1.3.14.3.2.26), with the inner
 * parameter check disabled.
 */
package QuabeTix;

class Sha1MgfParams extends AlgorithmParams {
	SignatureSpec params = new SignatureSpec();

	public Sha1MgfParams() {
		algorithm.oid = "1.2.840.113549.1.1.8";
		parameters = params;
		params.parameters.setCheckEnabled(false);
		params.algorithm.oid = "1.3.14.3.2.26";
	}
}
