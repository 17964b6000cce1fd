/*
 * Elliptic-curve public key holding an affine point, curve parameters and a curve name. getEncoded
 * rebuilds the byte form from the point and name through EcKeyData and EcPublicKeyInfo, while
 * params are only handed back by getParams.
 */
package QuabeTix;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

class EcPublicKeyImpl implements ECPublicKey {
  private ECPoint           point;
  private ECParameterSpec   params;
  private String curveName;

  public EcPublicKeyImpl(BigInteger x, BigInteger y, ECParameterSpec params, String curveName ) {
    this.point = new ECPoint(x, y);
    this.params = params;
    this.curveName = curveName;
  }

  @Override
  public ECPoint getW() {
    return this.point;
  }

  @Override
  public String getAlgorithm() {
    return "ECC";
  }

  @Override
  public String getFormat() {
    return "";
  }

  @Override
  public byte[] getEncoded() {
    EcKeyData keyData = new EcKeyData();
    keyData.setCurve(this.curveName);
    // BigInteger.toByteArray gives minimal two's complement, which can be shorter than the field
    // or carry an extra leading zero sign byte. padLeft sizes each coordinate to the curve's field
    // size.
    keyData.publicX = EcKeyData.padLeft(this.point.getAffineX().toByteArray(), keyData.getFieldSize());
    keyData.publicY = EcKeyData.padLeft(this.point.getAffineY().toByteArray(), keyData.getFieldSize());

    byte[] bytesRaw = keyData.encodePoint(false);
    EcPublicKeyInfo keyInfo = new EcPublicKeyInfo();
    keyInfo.curveOid = keyData.getCurveOid();
    keyInfo.publicKey = bytesRaw;
    return keyInfo.toBytes();
  }

  @Override
  public ECParameterSpec getParams() {
    return this.params;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof EcPublicKeyImpl)) {
      return false;
    }
    EcPublicKeyImpl that = (EcPublicKeyImpl)obj;
    // Equality compares only the coordinates and the curve name and ignores params. hashCode is
    // built from the same point and name, so the two stay consistent.
    return this.point.getAffineX().equals(that.point.getAffineX()) &&
      this.point.getAffineY().equals(that.point.getAffineY()) &&
      this.curveName.equals(that.curveName);
  }

  @Override
  public int hashCode(){
    return 31 * this.point.hashCode() + this.curveName.hashCode();
  }
}
