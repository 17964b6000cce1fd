package QuabeTix;

import java.math.BigInteger;

/** Elliptic curve values for the Diffie Hellman exchange. */
class EcKeyParams extends DiffieHellman {
  // /////////////////////////////////////////////////////////////////
  // fields

  /**
   * Holds the key for the local value.
   */
  private EcKeyData ecKey = null;

  /**
   * Holds the parameters for elliptic curve Diffie Hellman.
   */
  private EcKeyData ecParams = null;

  // /////////////////////////////////////////////////////////////////
  // overrides

  /**
   * The local value sent to the peer.
   */
  @Override
  public byte[] getLocalValue() {
    // If we are only holding the elliptic curve point,
    if (!ecKey.isRawEncoding()) {
      // A key that holds only a point is encoded uncompressed (false) before it is sent.
      return ecKey.encodePoint(false);
    }
    return ecKey.rawPublicKey;
  }

  /**
   * The local value sent to the peer (same as getLocalValue).
   */
  @Override
  public byte[] getPaddedLocalValue() {
    return getLocalValue();
  }

  /**
   * Creates a new local key; the length is not used.
   * 
   * @param length
   * @throws ProtocolException
   */
  @Override
  public void generateExponent(int length) throws ProtocolException {
    rebuildKey();
  }

  /**
   * Nothing is computed here; getPublicKey derives the shared secret each time it is called.
   */
  @Override
  public void computeSecret() {
    // nothing here, getPublicKey used by caller and provides the value
  }

  /**
   * Returns the shared secret derived from the local key and the peer
   * parameters.
   */
  @Override
  public byte[] getPublicKey() throws ProtocolException {
    // Despite its name, this returns the derived shared secret. ecKey and ecParams must both be
    // set first.
    return CryptoFactory.deriveSharedSecret(ecKey, ecParams);
  }

  /**
   * Same as getPublicKey.
   */
  @Override
  public byte[] getPaddedPublicKey() throws ProtocolException {
    return getPublicKey();
  }

  /**
   * Rebuilds the local key for the curve of the parameters.
   * 
   * @throws ProtocolException
   */
  public void rebuildKey() throws ProtocolException {
    // The new local key uses the curve of ecParams, so the parameters or the curve ID must be set
    // before generateExponent.
    ecKey = EcKeyData.class.cast(CryptoFactory
        .generateEcdhKey(ecParams.curveId));
  }

  /**
   * Sets the EC key data for the local party.
   * 
   * @param value
   *          EC key data for the local party.
   */
  public void setEcKey(EcKeyData value) {
    ecKey = value;
  }

  /**
   * Sets the value of the remote party.
   * 
   * @param value
   */
  @Override
  public void setPeerValue(byte[] value) {
    if (!ecParams.isRawEncoding()) {
      // Decode the returned point.
      ecParams.decodePoint(value);

      // keySize is in bits, 8 per byte of the decoded public value, or 0 if none was decoded.
      keySize = ecParams.publicX == null ? 0 : ecParams.publicX.length * 8;
    }
    else {
      ecParams.rawPublicKey = value;

      // A raw value is stored as is, with keySize 8 bits per byte of it.
      keySize = value.length * 8;
    }
  }

  @Override
  public void setLocalValue(BigInteger value) {
    // nothing here, setEcKey used by caller
  }

  @Override
  public void setPeerValue(BigInteger value) {
    // nothing here, we have setPeerValue(byte[])
  }

  /**
   * Sets the parameters.
   * 
   * @param value
   *          parameters stored as an EC value structure.
   */
  public void setEcParams(EcKeyData value) {
    if (this.ecParams == null) {
      this.ecParams = new EcKeyData();
    }

    // Copy the parameters of the specified object.
    this.ecParams.copyFrom(value, false);

    this.keySize = this.ecParams.getFieldSize() * 8;
  }

  /** Sets the curve id. */
  public void setCurveId(int value) {
    if (this.ecParams == null) {
      this.ecParams = new EcKeyData();
    }

    // Store the curve identifier.
    this.ecParams.curveId = value;
  }

  /** Gets the TLS curve id. */
  public int getCurveId() {
    return toTlsCurveId(ecParams.curveId);
  }

  /**
   * Sets the curve from a TLS curve id.
   * 
   * @param curveId
   *          TLS curve id to set.
   * @param fillExpSize
   *          whether to also store the id as the exponent size.
   */
  public void setCurve(int curveId, boolean fillExpSize) {
    this.setCurveId(fromTlsCurveId(curveId));

    if (fillExpSize) {
      // Stores the TLS ID itself, not the local ID, as the exponent size.
      this.exponentSize = curveId;
    }
  }

  /**
   * Maps the local curve id to the TLS curve id.
   * 
   * @param curveId
   * @return tls id representation.
   */
  public static int toTlsCurveId(int curveId) {
    switch (curveId) {
    case 0:
      return 23;
    case 1:
      return 24;
    case 2:
      return 25;
    case 3:
    // Local IDs 3 and 5 both map to TLS 29, and 4 and 6 both map to TLS 30. The reverse mapping
    // returns 5 and 6, so a round trip can change the local ID.
    case 5:
      return 29;
    case 4:
    case 6:
      return 30;
    default:
      throw new ProtocolException("Unknown ECC curve algorithm.");
    }
  }

  /**
   * Maps the TLS curve id to the local curve id.
   * 
   * @param tlsCurveId
   * @return local curve id representation.
   */
  public static int fromTlsCurveId(int tlsCurveId) {
    switch (tlsCurveId) {
    case 23:
      return 0;
    case 24:
      return 1;
    case 25:
      return 2;
    case 29:
      return 5;
    case 30:
      return 6;
    default:
      throw new ProtocolException("Unknown TLS ECC curve id.");
    }
  }
}
