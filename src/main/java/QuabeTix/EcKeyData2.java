/*
 * Holds elliptic-curve key material as BigIntegers plus a curve id, and turns them into key
 * objects. It also maps between that curve id, the internal CurveParams id, curve names and JCA
 * ECParameterSpec values. buildKeys needs curveId set first, then derives the curve spec and
 * builds a public key, a private key or both. Failures while building are reported as
 * ProtocolException code 280.
 */
package QuabeTix;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

class EcKeyData2
    extends KeyHolder {
  public BigInteger publicX = null;
  public BigInteger publicY = null;
  public BigInteger privateKey3 = null;
  public int curveId = -1;

  public EcKeyData2() {
    this.keySize = 3;
  }

  /**
   * Requires a curve id and either both public coordinates or a private value. A public key is
   * made only when both coordinates exist. Any exception during construction, including an unknown
   * curve, is rethrown as code 280.
   */
  public void buildKeys(String provider)
      throws ProtocolException {
    if (this.curveId == -1) {
      throw new ProtocolException(280, "EC key data contained no EC parameter.");
    }
    if (((this.publicX == null) || (this.publicY == null)) && (this.privateKey3 == null)) {
      throw new ProtocolException(280, "EC key data contained no public or private values.");
    }
    try {
      String cryptoName =
          EcKeyData.getCurveName(this.curveId);
      ECParameterSpec ecSpec =
          getCurveSpec(this.curveId);
      if ((this.publicX != null) && (this.publicY != null)) {
        this.publicKey = new EcPublicKeyImpl(this.publicX, this.publicY, ecSpec, cryptoName);
      }
      if (this.privateKey3 != null) {
        this.privateKey = new EcPrivateKey(this.privateKey3, this.publicX, this.publicY, ecSpec, cryptoName);
      }
    } catch (Exception ex) {
      throw new ProtocolException(280, "Could not validate EC key data.");
    }
  }

  @Override
  public int getKeyType() {
    // Reports a bit length: that of the private value when present, else that of the public X
    // coordinate, else 0.
    if (this.privateKey3 != null) {
      return this.privateKey3.bitLength();
    }
    if (this.publicX != null) {
      return this.publicX.bitLength();
    }
    return 0;
  }

  public static ECParameterSpec getCurveSpec(int curveId) {
    try {
      return buildCurveSpec(curveId);
    } catch (ProtocolException ex) {
      throw new ProtocolException(280, ex.getMessage());
    }
  }

  /**
   * Translates this class's curve ids to CurveParams ids (0, 1, 2 and 7 unchanged; 8→10, 9→12,
   * 10→14). Any other id stays -1, which is expected to make forId return null and raise an
   * exception.
   */
  public static ECParameterSpec buildCurveSpec(int curveId) throws ProtocolException {
    int curveType = -1;
    if (curveId == 0) {
      curveType = 0;
    } else if (curveId == 1) {
      curveType = 1;
    } else if (curveId == 2) {
      curveType = 2;
    } else if (curveId == 10) {
      curveType = 14;
    } else if (curveId == 9) {
      curveType = 12;
    } else if (curveId == 8) {
      curveType = 10;
    } else if (curveId == 7) {
      curveType = 7;
    }
    CurveParams params =
        CurveParams.forId(curveType);

    if (params == null) {
      throw new ProtocolException("Error decoding key: Unsupported EC curve.");
    }
    EllipticCurve curve =
        new EllipticCurve(new ECFieldFp(new BigInteger(1, params.modulus)), new BigInteger(1, params.coeffA), new BigInteger(1, params.coeffB), null);
    ECPoint genPoint =
        new ECPoint(new BigInteger(1, params.baseX), new BigInteger(1, params.baseY));

    return new ECParameterSpec(curve, genPoint, new BigInteger(1, params.order), params.cofactor);
  }

  /**
   * Only the three nistp names are recognised, ignoring case; anything else, including null, gives
   * -1.
   */
  public static int curveIdFromName(String curveName) {
    if (curveName == null) {
      return -1;
    }
    if (curveName.equalsIgnoreCase("nistp256")) {
      return 0;
    }
    if (curveName.equalsIgnoreCase("nistp384")) {
      return 1;
    }
    if (curveName.equalsIgnoreCase("nistp521")) {
      return 2;
    }
    return -1;
  }

  /**
   * Reverses buildCurveSpec's mapping by rebuilding CurveParams from the spec's field,
   * coefficients, generator and order and asking for its id. Unmatched curves give -1, and the
   * cast requires a prime-field curve.
   */
  public static int curveIdOf(ECParameterSpec curveSpec) {
    if (curveSpec == null) {
      return -1;
    }
    ECFieldFp field = (ECFieldFp) curveSpec.getCurve().getField();
    CurveParams curveParams =
        new CurveParams(toBytes(field.getP()), toBytes(curveSpec.getCurve().getA()), toBytes(curveSpec.getCurve().getB()), toBytes(curveSpec.getGenerator().getAffineX()), toBytes(curveSpec.getGenerator().getAffineY()), toBytes(curveSpec.getOrder()), curveSpec.getCurve().getSeed());

    int curveId = curveParams.getId();
    if (curveId == 0) {
      return 0;
    }
    if (curveId == 1) {
      return 1;
    }
    if (curveId == 2) {
      return 2;
    }
    if (curveId == 14) {
      return 10;
    }
    if (curveId == 12) {
      return 9;
    }
    if (curveId == 10) {
      return 8;
    }
    if (curveId == 7) {
      return 7;
    }
    return -1;
  }

  protected static byte[] toBytes(BigInteger value) {
    if (value == null) {
      return null;
    }
    return value.toByteArray();
  }

  /**
   * Names seven ids; unlisted ids return null.
   */
  public static String curveNameOf(int curveId) {
    if (curveId == -1) {
      return null;
    }
    String curveName = null;
    if (curveId == 0) {
      curveName = "nistp256";
    } else if (curveId == 1) {
      curveName = "nistp384";
    } else if (curveId == 2) {
      curveName = "nistp521";
    } else if (curveId == 7) {
      curveName = "secp160k1";
    } else if (curveId == 8) {
      curveName = "secp192k1";
    } else if (curveId == 9) {
      curveName = "secp224k1";
    } else if (curveId == 10) {
      curveName = "secp256k1";
    }
    return curveName;
  }
}
