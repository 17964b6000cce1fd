/*
 * Implements the standard ECPrivateKey interface over a scalar s, two curve values, parameters and
 * a curve name. getEncoded builds an EcKeyData for the named curve, pads each value to its field
 * size, and serialises it with EcPublicKeyEncoder.
 */
package QuabeTix;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

class EcPrivateKey implements ECPrivateKey
{
	protected BigInteger s = null;
	protected BigInteger curveA = null;
	protected BigInteger curveB = null;
	private ECParameterSpec params;
	private String curveName;
	
	public EcPrivateKey(BigInteger s, BigInteger curveA, BigInteger curveB, ECParameterSpec params, String curveName)
	{
		this.s = s;
		this.curveA = curveA;
		this.curveB = curveB;
		this.params = params;
		this.curveName = curveName;
	}
		
	@Override
	public BigInteger getS() {
		return s;
	}
	
	@Override
	public byte[] getEncoded() 
	{
		EcPublicKeyEncoder enc = new EcPublicKeyEncoder();
		
		enc.ecKey = new EcKeyData();
		enc.ecKey.setCurve(this.curveName);
		// The curve must be set first, since all three paddings read getFieldSize from it; curveA
		// and curveB are stored as publicX and publicY.
		enc.ecKey.privateKey = EcKeyData.padLeft(s.toByteArray(), enc.ecKey.getFieldSize());
		enc.ecKey.publicX = EcKeyData.padLeft(this.curveA.toByteArray(), enc.ecKey.getFieldSize());
		enc.ecKey.publicY = EcKeyData.padLeft(this.curveB.toByteArray(), enc.ecKey.getFieldSize());
		
		return enc.toBytes();
	}

	@Override
	public ECParameterSpec getParams() {
		return this.params;
	}

	@Override
	public String getAlgorithm() 
	{
		return "ECC";
	}

	@Override
	public String getFormat() 
	{
		return "";
	}

}
