package QuabeTix;

/**
 * PKCS12 store contents.
 */
class Pkcs12Store {
  /**
   * certBags, certIds and certNames are filled together, so index i refers to the same certificate
   * in all three. The same holds for the three key vectors.
   */
  public java.util.Vector certBags = new java.util.Vector();

  public java.util.Vector certIds = new java.util.Vector();

  public java.util.Vector certNames = new java.util.Vector();

  public java.util.Vector keyBlobs = new java.util.Vector();

  public java.util.Vector keyIds = new java.util.Vector();

  public java.util.Vector keyNames = new java.util.Vector();

  /** Raw data of the loaded PKCS12 store. */
  public byte[] rawData = ProviderSettings.EMPTY_BYTES;

  public MessageHolder primaryCert = null;

  public KeyContainer store = null;

  // ////////////////////////////////////////////////////////////////////

  private String password = "";

  // ////////////////////////////////////////////////////////////////////

  /** Algorithm OID of the last decoded private key. */
  private String reservedText = "";

  // ////////////////////////////////////////////////////////////////////

  /**
   * Loads the store from the specified data.
   */
  public void load(byte[] data, String password) throws ProtocolException {
    // Null or empty data leaves the store unchanged and throws nothing.
    if (data != null && data.length != 0) {
      if (StringUtil.isBase64(data)) {
        // Data that is not already in the binary form is first decoded from base64.
        data = StringUtil.base64Decode(data);
      }

      // Store the password
      this.password = password;

      // Parse the message
      MessageCodec msg = new MessageCodec();
      msg.decode(data);

      // Get the bags from the message
      ContentInfoList bags = new ContentInfoList();
      byte[] bagContent = null;
      RawContentCodec cipherBag = null;

      // If the message holds plain content, decode it into the bag list.
      if (msg.trailerCodec.content.inner instanceof ChunkedInputFilter) {
        bags.decode(((ChunkedInputFilter) msg.trailerCodec.content.inner).contents);
      }

      // For each bag in the message,
      for (int i = 0; i < bags.getItemCount(); i++) {
        ContentInfoCodec entry = (ContentInfoCodec) bags.getItem(i);
        // If it is a plain text bag list,
        if (entry.content.inner instanceof ChunkedInputFilter) {
          parseBags(((ChunkedInputFilter) entry.content.inner).contents);
        }
        // If it is a password protected bag list,
        else if (entry.content.inner instanceof RawContentCodec) {
          cipherBag = (RawContentCodec) entry.content.inner;

          // Attempt to decrypt the data
          bagContent = this
              .decryptWithFallback(
                  cipherBag.encryptedContentInfo.encryptedContent.contents,
                  cipherBag.encryptedContentInfo.algorithm.algorithm.oid,
                  cipherBag.encryptedContentInfo.algorithm.parameters);

          // Then trigger parsing
          parseBags(bagContent);
        }
      }

      // Parsing complete, store the data.
      this.rawData = data;

      // Default to the first certificate as the 'selected' certificate.
      this.primaryCert = this.certBags.size() == 0 ? null : new MessageHolder(
          (TrustedCertEntry) this.certBags.get(0));
      // A store with no certificate is rejected, even if it holds keys.
      if (primaryCert == null) {
        throw new ProtocolException("error");
      }

      // Select the key of the first certificate that has a matching key.
      for (int i = 0; i < certIds.size(); i++) {
        if (!StringUtil.isBlank(this.getKeyBlob((String) this.certIds.get(i)))) {
          this.store = new KeyContainer();

          KeyStoreUtil.importKey(this.store, this
              .getKeyBlob((String) this.certIds.get(i)));
          break;
        }
      }
    }
  }

  /**
   * If no key has been selected yet and keys are available, selects the first
   * key that was read.
   */
  public void loadFirstKey() {
    if (this.store == null && this.keyBlobs.size() > 0) {
      this.store = new KeyContainer();
      KeyStoreUtil.importKey(this.store, (String) this.keyBlobs.get(0));
    }
  }

  /**
   * Processes the container list. Each bag is tested for type, and stored
   * appropriately.
   * 
   * @param bytes
   *          to be decoded as the container list.
   */
  private void parseBags(byte[] bytes) {
    SafeContentsSequence bagList = new SafeContentsSequence();
    bagList.decode(bytes);

    Pkcs7ContentParser bag = null;
    TrustedCertEntry cert = null;
    EnvelopedDataInfo certBag = null;
    BaseRecord privateKey = null;

    for (int i = 0; i < bagList.getItemCount(); i++) {
      bag = (Pkcs7ContentParser) bagList.getItem(i);
      // If it is a certificate bag,
      if (bag.dataContent.inner instanceof EnvelopedDataInfo) {
        certBag = (EnvelopedDataInfo) bag.dataContent.inner;

        // if it is an X509 certificate,
        if (certBag.contentTypeOid.oid.equals("1.2.840.113549.1.9.22.1")) {
          // parse it and add it to the store.
          cert = new TrustedCertEntry();
          cert.parse(((NullSection) certBag.content.inner).contents);
          this.certIds.add(findAttribute(bag.encryption.elements,
              "1.2.840.113549.1.9.21"));
          this.certNames.add(findAttribute(bag.encryption.elements,
              "1.2.840.113549.1.9.20"));
          this.certBags.add(cert);
        }
      }
      // If it is a private key bag,
      else if (bag.dataContent.inner instanceof BaseRecord) {
        this.keyIds.add(findAttribute(bag.encryption.elements, "1.2.840.113549.1.9.21"));
        this.keyNames.add(findAttribute(bag.encryption.elements, "1.2.840.113549.1.9.20"));

        privateKey = (BaseRecord) bag.dataContent.inner;

        // The decoded key is wrapped as PEM "PRIVATE KEY" and decoded back into the stored blob
        // string. If decodePrivateKey returns null for an unsupported algorithm, that null goes
        // into the wrap.
        this.keyBlobs.add(StringUtil.bytesToString(StringUtil.toPem(this
            .decodePrivateKey(privateKey), "PRIVATE KEY")));
      }
    }
  }

  /**
   * Returns the text value of an attribute on the collection.
   * 
   * @param attrs
   *          contains the attributes
   * @param oid
   *          identifies the desired attribute
   * @return the value of the attribute as a string.
   */
  private String findAttribute(java.util.Vector attrs, String oid) {
    TransportSession attr = null;
    AsnObject item = null;
    byte[] itemData = null;

    for (int i = 0; i < attrs.size(); i++) {
      attr = (TransportSession) attrs.get(i);
      // Only the first value of a matching attribute is used. A matching OID with an unexpected
      // tag falls through and keeps searching the rest of the list.
      if (attr.purposeId.oid.equals(oid)) {
        item = attr.attributeSet.getItem(0);
        itemData = item.contents;

        // Handle the local key ID (octet string).
        if (oid.equals("1.2.840.113549.1.9.21")
            && item.expectedTag == 4) {
          // The local key ID is returned as hex text, so certificate and key IDs compare as
          // strings.
          return "" + StringUtil.bytesToHex(itemData);
        }
        // Handle the friendly name (BMP string).
        if (oid.equals("1.2.840.113549.1.9.20")
            && item.expectedTag == 30) {
          String value = StringUtil.decodeCharset(itemData, "UTF-16BE");

          // Remove trailing '\0' characters.
          while (value.length() > 0 && value.charAt(value.length() - 1) == '\0') {
            value = value.substring(0, value.length() - 1);
          }
          return value;
        }
      }
    }

    // A missing attribute yields an empty string, never null.
    return "";
  }

  /**
   * Decrypts the specified bytes using the algorithm and parameters.
   * 
   * @param bytes
   *          to decrypt
   * @param algorithm
   *          specifics the algorithm (oid).
   * @param algParams
   *          contains the algorithm parameters as an ASN TLV.
   * @return the decrypted data.
   */
  private byte[] decryptWithFallback(byte[] bytes, String algorithm,
      AsnObject algParams) {
    byte[] decrypted = null;
    ProtocolException firstError = null;
    try {
      decrypted = this.decryptContent(bytes, algorithm, algParams);
    } catch (ProtocolException ex) {
      if (!(this.password.equals("") || this.password.equals("\0"))) {
        throw ex;
      }
      firstError = ex;
    }

    // If the password is blank or a single zero character and the data could
    // not be decrypted properly, try again with the other of the two.
    if (this.password.equals("") || this.password.equals("\0")) {
      if (firstError != null || !DerEncoder.isValidEncoding(decrypted)) {
        String oldPassword = this.password;

        // A failure on the retry is swallowed, and the first result is kept.
        try {
          this.password = oldPassword.equals("") ? "\0" : "";

          // Try decrypting the data a second time and keep it only if valid.
          byte[] retried = this.decryptContent(bytes, algorithm, algParams);
          if (DerEncoder.isValidEncoding(retried)) {
            decrypted = retried;
          }
        } catch (Exception e) {} finally {
          // The password is restored in every case, so later bags start from the caller's
          // password.
          this.password = oldPassword;
        }
      }
    }
    if (decrypted == null) {
      throw firstError;
    }
    return decrypted;
  }

  /**
   * Decrypts the specified bytes using the algorithm and parameters.
   * 
   * @param bytes
   *          to decrypt
   * @param algorithm
   *          specifics the algorithm (oid).
   * @param algParams
   *          contains the algorithm parameters as an ASN TLV.
   * @return the decrypted data.
   */
  private byte[] decryptContent(byte[] bytes, String algorithm,
      AsnObject algParams) {
    int keySize = 0;

    // If we are dealing with PBES2,
    if (algorithm.equals("1.2.840.113549.1.5.13")) {
      // Setup a DER decoder to get the parameters.
      DerEncoder params = new DerEncoder(algParams.contents);

      // Get the specifics of the PBE.
      DerEncoder derivation = params.childAt(0).childAt(1);
      // Reads the PBKDF2 parameters in order: salt, then iteration count, then the PRF OID.
      byte[] keySalt = derivation.readValue();
      int iterations = derivation.readInt();
      DerEncoder prf = derivation.nextChild();
      // an optional key length (INTEGER) may come before the PRF, as the JDK writes it
      if (derivation.getIdentifier() == 2)
        prf = derivation.nextChild();
      String hashAlgOid = prf.readOidString();

      // Get the cipher specifics.
      DerEncoder encryption = params.childAt(1);
      String cipherAlgOid = encryption.readOidString();
      byte[] iv = encryption.readValue();

      // Only HMAC-SHA256 is supported as the PRF.
      if (!hashAlgOid.equals("1.2.840.113549.2.9")) {
        throw new ProtocolException(271,
            "Cannot open certificate store: The specified hash algorithm is not "
                + "supported for PBES2, oid=" + hashAlgOid);
      }

      // The cipher varies by encryption algorithm OID.
      if (cipherAlgOid.equals("2.16.840.1.101.3.4.1.42")) {
        return KeyStoreUtil.decryptPbes2(bytes, this.password, "AES-256-CBC",
            keySalt, false, "hmacsha256", iterations, iv);
      }
      else if (cipherAlgOid.equals("2.16.840.1.101.3.4.1.2")) {
        return KeyStoreUtil.decryptPbes2(bytes, this.password, "AES-128-CBC",
            keySalt, false, "hmacsha256", iterations, iv);
      }
      else if (cipherAlgOid.equals("1.2.840.113549.3.7")) {
        return KeyStoreUtil.decryptPbes2(bytes, this.password, "DES-EDE3-CBC",
            keySalt, false, "hmacsha256", iterations, iv);
      }
      else {
        throw new ProtocolException(271,
            "Cannot open certificate store: The specified encryption "
                + "algorithm is not supported for PBES2, oid=" + cipherAlgOid);
      }
    }

    // PKCS12 with 128-bit RC4,
    if (algorithm.equals("1.2.840.113549.1.12.1.1")) {
      keySize = 128;
    }
    // PKCS12 with 40-bit RC4,
    else if (algorithm.equals("1.2.840.113549.1.12.1.2")) {
      keySize = 40;
    }
    // PKCS12 with 3-key triple DES,
    else if (algorithm.equals("1.2.840.113549.1.12.1.3")) {
      keySize = 192;
    }
    // PKCS12 with 2-key triple DES or 128-bit RC2,
    else if (algorithm.equals("1.2.840.113549.1.12.1.4")
        || algorithm.equals("1.2.840.113549.1.12.1.5")) {
      keySize = 128;
    }
    // PKCS12 with 40-bit RC2,
    else if (algorithm.equals("1.2.840.113549.1.12.1.6")) {
      keySize = 40;
    }
    else {
      // An unknown algorithm gives key size 0. None of the cipher branches below then match, and
      // an empty array is returned without an error.
      keySize = 0;
    }

    byte[] decrypted = ProviderSettings.EMPTY_BYTES;

    // Setup a DER decoder to get the parameters.
    byte[] algParamsData = algParams.toBytes();
    ComposedTlvCodec p12params = new ComposedTlvCodec();
    p12params.decode(algParamsData);

    // Prepare the derivation of the encryption key and IV.
    Pkcs12KeyGenerator keyGen = new Pkcs12KeyGenerator();
    keyGen.setSalt(p12params.stringDecoder.contents);
    keyGen.setDigestName("SHA1");
    keyGen.setPassword(this.password);

    try {
      // The key length in bytes is the bit size divided by 8; for example 192 gives 24 and 40
      // gives 5. The IV is always 8 bytes.
      byte[] encryptionKey = keyGen.generateKey(p12params.integerValue.value, keySize / 8);
      byte[] encryptionIV = keyGen.generateIv(p12params.integerValue.value, 8);

      // If we are dealing with PKCS12 using RC4-based encryption,
      if (algorithm.equals("1.2.840.113549.1.12.1.1")
          || algorithm.equals("1.2.840.113549.1.12.1.2")) {
        decrypted = Rc4Cipher.decrypt(bytes, encryptionKey);
      }
      // If we are dealing with PKCS12 using triple DES encryption,
      else if (algorithm.equals("1.2.840.113549.1.12.1.3")
          || algorithm.equals("1.2.840.113549.1.12.1.4")) {
        SymmetricAlgorithm cipher = null;
        cipher = CryptoFactory.getSymmetricAlgorithm("3des");
        CryptoFactory.setFeedbackSize(cipher, 1);
        CryptoFactory.setRounds(cipher, 1);
        // createEncryptor is used to decrypt with mode 1 and padding 1 set. Keep these settings
        // together when changing any of them.
        decrypted = cipher.createEncryptor(encryptionKey, encryptionIV)
            .transform(bytes, 0, bytes.length);
      }
      // If we are dealing with PKCS12 using RC2-based encryption,
      else if (algorithm.equals("1.2.840.113549.1.12.1.5")
          || algorithm.equals("1.2.840.113549.1.12.1.6")) {
        SymmetricAlgorithm cipher = null;
        cipher = CryptoFactory.getSymmetricAlgorithm("rc2");
        CryptoFactory.setFeedbackSize(cipher, 1);
        CryptoFactory.setRounds(cipher, 1);
        // RC2 needs its effective key size set explicitly, because the 40-bit and 128-bit variants
        // share one algorithm.
        CryptoFactory.setKeySize(cipher, keySize);
        decrypted = cipher.createEncryptor(encryptionKey, encryptionIV)
            .transform(bytes, 0, bytes.length);
      }
    } catch (Exception ex) {
      throw new ProtocolException(
          ex,
          271,
          "Cannot open certificate store: The specified password is not correct.");
    }
    return decrypted;
  }

  /**
   * @param keyId
   * @return the key blob stored for the key ID, or an empty string.
   */
  public String getKeyBlob(String keyId) {
    // for each keyId read in from the pkcs12 store,
    for (int i = 0; i < keyIds.size(); i++) {
      // If we match the keyId we are looking for,
      if (((String) keyIds.get(i)).equals(keyId)) {
        // then return the associated keyBlob
        return (String) keyBlobs.get(i);

      }
    }

    // Returns an empty string for an unknown ID. The caller tests this with isBlank.
    return "";
  }

  /**
   * Decodes a private key from an encrypted private key bag.
   * 
   * @param encrypted
   *          private key
   * @return private key data
   */
  private byte[] decodePrivateKey(BaseRecord encrypted) {
    byte[] keyBlob = null;
    byte[] original = null;
    PrivateKeyInfo prvtKey = null;

    if (encrypted != null) {
      keyBlob = this.decryptWithFallback(encrypted.valueEncoder.contents,
          encrypted.headerEncoder.algorithm.oid, encrypted.headerEncoder.parameters);
    }

    // Prepare a private key object to handle the decrypted data.
    prvtKey = new PrivateKeyInfo();
    try {
      // A null blob, from a null input, goes to parse and surfaces as error 500.
      prvtKey.decode(keyBlob);
    } catch (Exception ex) {
      throw new ProtocolException(500,
          "Private key could not be parsed.");
    }

    // Store the algorithm in use.
    this.reservedText = prvtKey.algorithm.algorithm.oid;

    // If we are dealing with RSA data,
    if (this.reservedText.equals("1.2.840.113549.1.1.1")) {
      original = StringUtil.copyBytes(prvtKey.privateKey.contents);

      // Re-encode the key into a new private key object.
      PrivateKeyInfo privInfo = new PrivateKeyInfo();
      // RSA keys keep only the OID; any algorithm parameters from the source are dropped.
      privInfo.version.value = 0;
      privInfo.algorithm.algorithm.oid = this.reservedText;
      privInfo.privateKey.contents = original;

      return privInfo.toBytes();
    }
    // If we are dealing with DSA data,
    else if (this.reservedText.equals("1.2.840.10040.4.1")) {
      original = StringUtil.copyBytes(prvtKey.privateKey.contents);

      PrivateKeyInfo privInfo = new PrivateKeyInfo();
      privInfo.version.value = 0;
      privInfo.algorithm = prvtKey.algorithm;
      privInfo.privateKey.contents = original;

      return privInfo.toBytes();
    }
    // If we are dealing with ECDSA data,
    else if (this.reservedText.equals("1.2.840.10045.2.1")) {
      original = StringUtil.copyBytes(prvtKey.privateKey.contents);

      PrivateKeyInfo privInfo = new PrivateKeyInfo();
      privInfo.version.value = 0;
      privInfo.algorithm = prvtKey.algorithm;
      privInfo.privateKey.contents = original;

      return privInfo.toBytes();
    }
    // If we are dealing with EdDSA data,
    else if (this.reservedText.equals("1.3.101.112")
        || this.reservedText.equals("1.3.101.113")) {
      original = StringUtil.copyBytes(prvtKey.privateKey.contents);

      PrivateKeyInfo privInfo = new PrivateKeyInfo();
      // Version 1 is used for EdDSA so that a public key can be carried.
      privInfo.version.value = 1;
      privInfo.algorithm = prvtKey.algorithm;
      privInfo.privateKey.contents = original;

      // If no public key is present, build it from the private key value
      // and store it under context tag [1].
      if (prvtKey.trailer == null || prvtKey.trailer.length == 0) {
        EcKeyData eddsaData = new EcKeyData();
        eddsaData.setCurve(prvtKey.algorithm.algorithm.oid);
        eddsaData.rawPrivateKey = new DerEncoder(original).readValue();
        KeyStoreUtil.completeEdKey(eddsaData);

        DerEncoder attr = new DerEncoder();
        attr.writeBytesWithTag(eddsaData.rawPublicKey, 129);
        prvtKey.trailer = attr.toBytes();
      }

      privInfo.trailer = prvtKey.trailer;
      return privInfo.toBytes();
    }
    // Anything else is not supported.
    else {
      return null;
    }
  }
}
