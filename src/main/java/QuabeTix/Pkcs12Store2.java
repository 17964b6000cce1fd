/*
 * Reads a PKCS#12 store into memory and answers key and certificate queries from it. load accepts
 * raw or Base64 bytes, or a file path when storeType is 2. certificateFromBytes walks the outer
 * content list, decrypting password-protected bags through decryptBag, and parseSafeBags sorts
 * each bag into the inherited certificates list or the entries list of key bindings. Key lookups
 * go through findEntry, and an encrypted key bag is decrypted again with the stored password on
 * every request. keyAlgorithmOid is shared state written while a key is decoded, so
 * getPrivateKeyPem may read it only after extractKeyBytes has run.
 */
package QuabeTix;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Vector;

/**
 * This class implements a PKCS#12 certificate store.
 */
public class Pkcs12Store2 extends CertificateStore2 {

   /**
    * Algorithm OID of the most recently decoded private key. extractKeyBytes, getKeyType and
    * getPrivateKey overwrite it, and getPrivateKeyPem reads it right after extraction.
    */
   private String keyAlgorithmOid = "";
   /**
    * Holds one NameBinding per key bag, encrypted or not, in the order the bags appear. findEntry
    * scans it by the localKeyId text kept in uri.
    */
   private Vector entries = new Vector();

   /**
    * Allow first key to be used in the absence of a key with a matching name.
    */
   public boolean fallbackToFirst = false;

   protected Pkcs12Store2() {
   }

   /**
    * With fallback set, findEntry returns the first key binding when no localKeyId matches the
    * alias.
    */
   protected Pkcs12Store2(boolean fallback) {
      this.fallbackToFirst = fallback;
   }


   @Override
   public void load(int storeType, byte[] bytes, String password) {
      // Password, original bytes and type are stored before any early return, so createEntry can
      // later write to the same file path or buffer even when loading found nothing.
      this.password = password;
      this.storeData = StringUtil.copyBytes(bytes);
      this.storeType = storeType;
      // Type 2 means the bytes hold a file path. A missing or empty file leaves the store empty
      // without an error.
      if (storeType == 2) {
         bytes = KeyStoreUtil.readFile(StringUtil.bytesToString(bytes));
         if (bytes == null || bytes.length == 0)
            return;
      }
      else if (bytes.length == 0) {
         // Empty in-memory input also gives an empty store rather than an exception.
         return;
      }
      // Base64 text input is decoded to the binary store before parsing.
      if (StringUtil.isBase64(bytes))
         bytes = StringUtil.base64Decode(bytes);
      // Parse and decryption failures are rethrown under one message, because a wrong password and
      // a malformed file fail in the same way here.
      try {
         certificateFromBytes(bytes);
      }
      catch(ProtocolException ke) {
         throw new ProtocolException(ke, "Cannot open certificate store: Invalid format or the specified password is not correct.");
      }
   }


   /**
    * Decodes the outer structure and, where its content is a ChunkedInputFilter, decodes those
    * bytes as a list of content entries. An entry whose content is a ChunkedInputFilter is parsed
    * as safe bags directly. A RawContentCodec entry is first decrypted using the algorithm OID and
    * parameters it carries. Entries of other types are skipped.
    */
   private void certificateFromBytes(byte[] buffer) throws ProtocolException {
      MessageCodec bagParser = new MessageCodec();
      bagParser.decode(buffer);
      ContentInfoList p7list = new ContentInfoList();
      if (bagParser.trailerCodec.content.inner instanceof ChunkedInputFilter)
         p7list.decode(((ChunkedInputFilter) bagParser.trailerCodec.content.inner).contents);
      for (int i = 0; i < p7list.getItemCount(); i++) {
         ContentInfoCodec bag = (ContentInfoCodec) p7list.getItem(i);
         if (bag.content.inner instanceof ChunkedInputFilter) {
            parseSafeBags(((ChunkedInputFilter) bag.content.inner).contents);
         }
         else if (bag.content.inner instanceof RawContentCodec) {
            RawContentCodec files = (RawContentCodec) bag.content.inner;
            String oid = files.encryptedContentInfo.algorithm.algorithm.oid;
            AsnObject parms = files.encryptedContentInfo.algorithm.parameters;
            byte[] data = files.encryptedContentInfo.encryptedContent.contents;
            byte[] blob = decryptBag(data, oid, parms);
            parseSafeBags(blob);
         }
      }
   }

   /**
    * Sorts each safe bag by the type of its inner content. Certificate bags with the X.509
    * certificate type OID become CertificateEntry objects in certificates. BaseRecord content
    * becomes an encrypted key binding (schemaType set), and DataSourceAdapter content becomes an
    * unencrypted one (valueType set). Every entry records the localKeyId (9.21) and friendlyName
    * (9.20) attributes, with "" for a missing attribute. Certificate bags of other types are
    * dropped.
    */
   private void parseSafeBags(byte[] blob) {
      SafeContentsSequence safeBags = new SafeContentsSequence();
      safeBags.decode(blob);
      for (int j = 0; j < safeBags.getItemCount(); j++) {
         Pkcs7ContentParser bag = (Pkcs7ContentParser) safeBags.getItem(j);
         if (bag.dataContent.inner instanceof EnvelopedDataInfo) { // cert
            EnvelopedDataInfo cb = (EnvelopedDataInfo) bag.dataContent.inner;
            if (cb.contentTypeOid.oid.equals("1.2.840.113549.1.9.22.1")) {
               TrustedCertEntry certData = new TrustedCertEntry();
               certData.parse(((NullSection) cb.content.inner).contents);
               CertificateEntry certEntry = new CertificateEntry();
               certEntry.localKeyId = findAttributeValue(bag.encryption.elements, "1.2.840.113549.1.9.21");
               certEntry.subjectName = findAttributeValue(bag.encryption.elements, "1.2.840.113549.1.9.20");
               certEntry.certificate = certData;
               certificates.add(certEntry);
            }
         }
         else if (bag.dataContent.inner instanceof BaseRecord) { // encrypted key bag
            NameBinding entry = new NameBinding();
            entry.uri = findAttributeValue(bag.encryption.elements, "1.2.840.113549.1.9.21");
            entry.localName = findAttributeValue(bag.encryption.elements, "1.2.840.113549.1.9.20");
            entry.schemaType = (BaseRecord) bag.dataContent.inner;
            entries.add(entry);
         }
         else if (bag.dataContent.inner instanceof DataSourceAdapter) { // unencrypted key bag
            NameBinding entry = new NameBinding();
            entry.uri = findAttributeValue(bag.encryption.elements, "1.2.840.113549.1.9.21");
            entry.localName = findAttributeValue(bag.encryption.elements, "1.2.840.113549.1.9.20");
            entry.valueType = (DataSourceAdapter) bag.dataContent.inner;
            entries.add(entry);
         }
      }
   }

   /**
    * Returns the first value of the first attribute with the given OID whose tag fits that OID. A
    * localKeyId stored as an OCTET STRING (tag 4) becomes a string of its bytes. A friendlyName
    * stored as a BMPString (tag 30) is decoded as UTF-16BE with trailing NUL characters cut off,
    * so the characters k, e, y, NUL give "key". A matching OID with any other tag is passed over,
    * and the result is "" when nothing qualifies.
    */
   private String findAttributeValue(Vector attrs, String oid) {
      for (int i = 0; i < attrs.size(); i++) {
         TransportSession attr = (TransportSession) attrs.get(i);
         if (attr.purposeId.oid.equals(oid)) {
            AsnObject bagAttr = attr.attributeSet.getItem(0);
            byte[] valBytes = bagAttr.contents;
            if (oid.equals("1.2.840.113549.1.9.21") && bagAttr.expectedTag == 4) {
               return "" + StringUtil.bytesToString(valBytes, 0, valBytes.length);
            }
            if (oid.equals("1.2.840.113549.1.9.20") && bagAttr.expectedTag == 30) {
               String val = StringUtil.decodeCharset(valBytes, "UTF-16BE");
               while (val.length() > 0 && val.charAt(val.length() - 1) == 0)
                  val = val.substring(0, val.length() - 1);
               return val;
            }
         }
      }
      return "";
   }

   @Override
   public String getPublicKeyPem(String subject, byte[] x509encoded) {
      // A certificate matches when subject is "*", when its normalized common name contains the
      // normalized subject, or when its encoding equals x509encoded. Each match replaces the
      // previous one, so the last match in list order wins.
      CertificateEntry found = null;
      for (int i = 0; i < certificates.size(); i++) {
         CertificateEntry entry = (CertificateEntry) certificates.get(i);
         if (subject.equals("*") || KeyStoreUtil.normalize(getSubjectCommonName(entry.certificate)).indexOf(KeyStoreUtil.normalize(subject)) > -1)
            found = entry;
         if (StringUtil.bytesEqual(x509encoded, getEncoded(entry.certificate)))
            found = entry;
      }

      // If nothing matches, an error is reported.
      if (found == null)
         throw new ProtocolException("Certificate not found.");
      return getPublicKeyAlgorithm(found.certificate);
   }


   /**
    * Decrypts with the current password first. An empty password may have been encoded either as
    * no characters or as a single NUL, so when the password is one of these and the result is not
    * valid DER, the other form is tried. The retry result is used only if it is valid DER, and its
    * exceptions are ignored. The finally block restores the field so that later calls use the
    * caller's password.
    */
   private byte[] decryptBag(byte[] data, String oid, AsnObject parms) {
      byte[] blob = decryptPbe(data, oid, parms);
      // with an empty password, retry using the other empty form ("" or "\0")
      if (password.equals("") || password.equals("\0")) {
         if (!DerEncoder.isValidEncoding(blob)) {
            String pass = password;
            try {
               password = (password.equals("")) ? "\0" : "";
               byte[] retry = decryptPbe(data, oid, parms);
               if (DerEncoder.isValidEncoding(retry))
                  return retry;
            }
            catch(Exception e) {
            }
            finally {
               password = pass;
            }
         }
      }
      return blob;
   }

   private byte[] decryptPbe(byte[] data, String encryptionOid, AsnObject parms) {
      // For PBES2, the parameters hold the key-derivation values (salt, iteration count, an
      // optional key length, then the PRF) in the first child and the cipher OID with its IV in
      // the second. Only HMAC-SHA256 is accepted as the PRF, and only AES-256-CBC, AES-128-CBC or
      // DES-EDE3-CBC as the cipher. Any other choice throws error 271.
      if (encryptionOid.equals("1.2.840.113549.1.5.13")) { // PBES2
         DerEncoder s = new DerEncoder(parms.contents);
         DerEncoder seq0 = s.childAt(0);
         DerEncoder kdfparams = seq0.childAt(1);
         byte[] salt = kdfparams.readValue();
         int iterations = kdfparams.readInt();
         DerEncoder prf = kdfparams.nextChild();
         // an optional key length (INTEGER) may come before the PRF, as the JDK writes it
         if (kdfparams.getIdentifier() == 2)
            prf = kdfparams.nextChild();
         String keyPrf = prf.readOidString();

         DerEncoder seq1 = s.childAt(1);
         String oid = seq1.readOidString();
         byte[] iv = seq1.readValue();

         String hash = "";
         if (keyPrf.equals("1.2.840.113549.2.9"))
            hash = "hmacsha256";
         else
            throw new ProtocolException(271, "Cannot open certificate store: The specified hash algorithm is not supported for PBES2, oid=" + keyPrf);

         String pbes2name = "";
         if (oid.equals("2.16.840.1.101.3.4.1.42"))
            pbes2name = "AES-256-CBC";
         else if (oid.equals("2.16.840.1.101.3.4.1.2"))
            pbes2name = "AES-128-CBC";
         else if (oid.equals("1.2.840.113549.3.7"))
            pbes2name = "DES-EDE3-CBC";
         else
            throw new ProtocolException(271, "Cannot open certificate store: The specified encryption algorithm is not supported for PBES2, oid=" + oid);
         return KeyStoreUtil.pbes2Decrypt(data, password, pbes2name, salt, false, hash, iterations, iv);
      }

      // All other OIDs are handled as PKCS#12 password-based schemes. The parameters give a salt
      // and an iteration count, and the PKCS#12 generator with SHA-1 derives a key of getKeySize
      // bits plus an 8-byte IV. For example, OID 1.2.840.113549.1.12.1.3 gives 192 bits, which is
      // a 24-byte key.
      byte[] parmbytes = parms.toBytes();
      ComposedTlvCodec p = new ComposedTlvCodec();
      p.decode(parmbytes);
      Pkcs12KeyGenerator makekey = new Pkcs12KeyGenerator();
      makekey.setSalt(p.stringDecoder.contents);
      makekey.setDigestName("SHA1");
      makekey.setPassword(password);
      try {
         byte[] key = makekey.generateKey(p.integerValue.value, getKeySize(encryptionOid) / 8);
         byte[] iv = makekey.generateIv(p.integerValue.value, 8);
         // RC4 variants are rejected when useFipsApi is set. Otherwise they are decrypted with the
         // derived key alone, and the IV is not used.
         if (encryptionOid.equals("1.2.840.113549.1.12.1.1") || encryptionOid.equals("1.2.840.113549.1.12.1.2")) {
            if (useFipsApi)
               throw new ProtocolException("Error decrypting. RC4 is not supported in FIPS compliance mode.");
            return Rc4Cipher.decrypt(data, key);
         }
         if (encryptionOid.equals("1.2.840.113549.1.12.1.3") || encryptionOid.equals("1.2.840.113549.1.12.1.4")) {
            // The triple-DES and RC2 variants run through CryptoFactory algorithms with feedback
            // size and rounds set to 1. RC2 also takes its key size in bits from getKeySize.
            SymmetricAlgorithm alg = CryptoFactory.getSymmetricAlgorithm("3des");
            CryptoFactory.setFeedbackSize(alg, 1);
            CryptoFactory.setRounds(alg, 1);
            return alg.createEncryptor(key, iv).transform(data, 0, data.length);
         }
         if (encryptionOid.equals("1.2.840.113549.1.12.1.5") || encryptionOid.equals("1.2.840.113549.1.12.1.6")) {
            SymmetricAlgorithm alg = CryptoFactory.getSymmetricAlgorithm("rc2");
            int keyBits = getKeySize(encryptionOid);
            CryptoFactory.setFeedbackSize(alg, 1);
            CryptoFactory.setRounds(alg, 1);
            CryptoFactory.setKeySize(alg, keyBits);
            return alg.createEncryptor(key, iv).transform(data, 0, data.length);
         }
      }
      catch(Exception e) {
         // Any failure in key derivation or decryption is reported as an incorrect password.
         throw new ProtocolException(e, 271, "Cannot open certificate store: The specified password is not correct.");
      }
      // An OID that matches none of the schemes above returns an empty array instead of throwing.
      return ProviderSettings.EMPTY_BYTES;
   }

   /**
    * Maps each PKCS#12 PBE OID to its key length in bits. Any other OID gives 0, which asks the
    * generator for a zero-length key.
    */
   private int getKeySize(String encryptionOid) {
      if (encryptionOid.equals("1.2.840.113549.1.12.1.1"))
         return 128;
      if (encryptionOid.equals("1.2.840.113549.1.12.1.2"))
         return 40;
      if (encryptionOid.equals("1.2.840.113549.1.12.1.3"))
         return 192;
      if (encryptionOid.equals("1.2.840.113549.1.12.1.4")
              || encryptionOid.equals("1.2.840.113549.1.12.1.5"))
         return 128;
      if (encryptionOid.equals("1.2.840.113549.1.12.1.6"))
         return 40;
      return 0;
   }

   @Override
   public void delete(String alias) {
      // Removing entries is not supported, so this always throws error 702.
      throw new ProtocolException(702, "Not implemented.");
   }

   /**
    * Matches the alias exactly against each binding's localKeyId text. With fallbackToFirst set
    * and at least one binding present, the first binding is returned instead of null.
    */
   private NameBinding findEntry(String alias) {
      for (int i = 0; i < entries.size(); i++) {
         NameBinding p12 = (NameBinding) entries.get(i);
         if (p12.uri.equals(alias))
            return p12;
      }
      if (fallbackToFirst && entries.size() > 0)
         return (NameBinding) entries.get(0);
      return null;
   }

   @Override
   public String getPrivateKeyPem(String alias) {
      // Throws error 289 when no binding is found, and also wraps any extraction failure in the
      // same error.
      NameBinding p12 = findEntry(alias);
      if (p12 == null)
         throw new ProtocolException(289, "Unable to parse private key");
      try {
         // extractKeyBytes updates keyAlgorithmOid, which the check below reads, so this call must
         // come first. Only RSA, DSA, EC, Ed25519 and Ed448 keys become a PEM PRIVATE KEY block.
         // Any other algorithm returns "".
         byte[] keyBlob = extractKeyBytes(p12.schemaType);

         if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1")
                 || keyAlgorithmOid.equals("1.2.840.10040.4.1")
                 || keyAlgorithmOid.equals("1.2.840.10045.2.1")
                 || keyAlgorithmOid.equals("1.3.101.112")
                 || keyAlgorithmOid.equals("1.3.101.113")) {
            return StringUtil.bytesToString(StringUtil.toPem(keyBlob, "PRIVATE KEY"));
         }
      }
      catch(Exception e) {
         throw new ProtocolException(289, "Unable to parse private key");
      }

      return "";
   }

   /**
    * Decrypts an encrypted key bag into PrivateKeyInfo bytes and re-encodes them around a copy of
    * the same key bytes. RSA keeps only the algorithm OID. DSA and EC keep the full algorithm
    * identifier with its parameters. Other algorithms return null.
    */
   private byte[] extractKeyBytes(BaseRecord o) {
      byte[] pkiblob = null;
      PrivateKeyInfo info = null;
      if (o != null) {
         String oid = o.headerEncoder.algorithm.oid;
         AsnObject parms = o.headerEncoder.parameters;
         byte[] data = o.valueEncoder.contents;
         pkiblob = decryptBag(data, oid, parms);
      }
      info = new PrivateKeyInfo();
      info.decode(pkiblob);

      keyAlgorithmOid = info.algorithm.algorithm.oid;
      if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) {
         byte[] keyBlob = StringUtil.copyBytes(info.privateKey.contents);
         PrivateKeyInfo pki = new PrivateKeyInfo();
         pki.version.value = 0;
         pki.algorithm.algorithm.oid = keyAlgorithmOid;
         pki.privateKey.contents = keyBlob;
         return pki.toBytes();
      }
      else if (keyAlgorithmOid.equals("1.2.840.10040.4.1")) {
         byte[] keyBlob = StringUtil.copyBytes(info.privateKey.contents);
         PrivateKeyInfo pki = new PrivateKeyInfo();
         pki.version.value = 0;
         pki.algorithm = info.algorithm;
         pki.privateKey.contents = keyBlob;
         return pki.toBytes();
      }
      else if (keyAlgorithmOid.equals("1.2.840.10045.2.1")) {
         byte[] keyBlob = StringUtil.copyBytes(info.privateKey.contents);
         PrivateKeyInfo pki = new PrivateKeyInfo();
         pki.version.value = 0;
         pki.algorithm = info.algorithm;
         pki.privateKey.contents = keyBlob;
         return pki.toBytes();
      }
      else if (keyAlgorithmOid.equals("1.3.101.112") || keyAlgorithmOid.equals("1.3.101.113")) {
         byte[] keyBlob = StringUtil.copyBytes(info.privateKey.contents);
         PrivateKeyInfo pki = new PrivateKeyInfo();
         pki.version.value = 1;
         pki.algorithm = info.algorithm;
         pki.privateKey.contents = keyBlob;
         if (info.trailer == null || info.trailer.length == 0) {
            EcKeyData publicKey = new EcKeyData();
            publicKey.setCurve(info.algorithm.algorithm.oid);
            // The private key field wraps the raw key in a further DER element, so readValue
            // unwraps it before the public key is derived.
            publicKey.rawPrivateKey = new DerEncoder(keyBlob).readValue();
            KeyStoreUtil.completeEdKey(publicKey);
            DerEncoder s = new DerEncoder();
            s.writeBytesWithTag(publicKey.rawPublicKey, 0x81);
            info.trailer = s.toBytes();
         }
         pki.trailer = info.trailer;
         return pki.toBytes();
      }
      return null;
   }


   @Override
   public boolean hasPrivateKey(String subject) {
      return findEntry(subject) != null;
   }

   @Override
   public String getPassword(String subject) {
      NameBinding entry = findEntry(subject);
      return entry == null ? "" : entry.localName;
   }

   /**
    * Type codes: 1 RSA, 2 DSA, 3 EC, 4 EdDSA, -1 if there are no keys or the algorithm is unknown.
    * Only the first entry is examined.
    */
   @Override
   public int getKeyType() {
      // Decrypts the first binding when it is encrypted, otherwise uses its PrivateKeyInfo
      // directly. keyAlgorithmOid is set as a side effect.
      if (entries.size() > 0) {
         NameBinding p12 = (NameBinding) entries.get(0);
         BaseRecord o = p12.schemaType;
         PrivateKeyInfo info = p12.valueType;
         if (o != null) {
            String oid = o.headerEncoder.algorithm.oid;
            AsnObject parms = o.headerEncoder.parameters;
            byte[] data = o.valueEncoder.contents;
            byte[] pkiblob = decryptBag(data, oid, parms);

            info = new PrivateKeyInfo();
            info.decode(pkiblob);
         }
         keyAlgorithmOid = info.algorithm.algorithm.oid;
         if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1"))
            return 1;
         else if (keyAlgorithmOid.equals("1.2.840.10040.4.1"))
            return 2;
         else if (keyAlgorithmOid.equals("1.2.840.10045.2.1"))
            return 3;
         else if (keyAlgorithmOid.equals("1.3.101.112") || keyAlgorithmOid.equals("1.3.101.113"))
            return 4;
      }
      return -1;
   }

   @Override
   public PrivateKey getPrivateKey(String subject) {
      // Uses the same lookup and the same error 289 as getPrivateKeyPem.
      NameBinding p12 = findEntry(subject);
      if (p12 == null)
         throw new ProtocolException(289, "Unable to parse private key");
      try {
         byte[] pkiblob = null;
         PrivateKeyInfo info = null;
         // An encrypted binding is decrypted here and decoded below. An unencrypted binding
         // already carries its decoded PrivateKeyInfo.
         if (p12.schemaType != null) {
            String oid = p12.schemaType.headerEncoder.algorithm.oid;
            AsnObject parms = p12.schemaType.headerEncoder.parameters;
            byte[] data = p12.schemaType.valueEncoder.contents;
            pkiblob = decryptBag(data, oid, parms);
         }
         else if (p12.valueType != null) {
            info = p12.valueType;
         }
         if (info == null) {
            info = new PrivateKeyInfo();
            info.decode(pkiblob);
         }

         keyAlgorithmOid = info.algorithm.algorithm.oid;
         // For RSA, the private key field is decoded by TlsRecordCodec. Its eight fields, read as
         // unsigned big-endian integers, fill RSAPrivateCrtKeySpec in order: modulus, public and
         // private exponents, the two primes, the two prime exponents and the CRT coefficient.
         if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) {
            TlsRecordCodec key = new TlsRecordCodec();
            key.decode(info.privateKey.contents);
            BigInteger modulus = new BigInteger(1, key.sequence.contents);
            BigInteger publicExponent = new BigInteger(1, key.keyExchange.contents);
            BigInteger privateExponent = new BigInteger(1, key.signature.contents);
            BigInteger primeP = new BigInteger(1, key.ciphers.contents);
            BigInteger primeQ = new BigInteger(1, key.dataRecords.contents);
            BigInteger primeExponentP = new BigInteger(1, key.nonce.contents);
            BigInteger primeExponentQ = new BigInteger(1, key.checksum.contents);
            BigInteger crtCoefficient = new BigInteger(1, key.padding.contents);
            RSAPrivateCrtKeySpec rsaKb = new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);
            return java.security.KeyFactory.getInstance("RSA").generatePrivate(rsaKb);
         }
         else if (keyAlgorithmOid.equals("1.2.840.10040.4.1")) {
            SequenceRecord params = new SequenceRecord();
            byte[] paramBlob = info.algorithm.parameters.toBytes();
            params.decode(paramBlob);
            CompatBase key = new CompatBase();
            key.decode(info.privateKey.contents);

            BigInteger x = new BigInteger(1, key.contents);
            BigInteger p = new BigInteger(1, params.headerPart.contents);
            BigInteger q = new BigInteger(1, params.bodyPart.contents);
            BigInteger g = new BigInteger(1, params.trailerPart.contents);
            DSAPrivateKeySpec dsaKb = new DSAPrivateKeySpec(x, p, q, g);
            return java.security.KeyFactory.getInstance("DSA").generatePrivate(dsaKb);
         }
         else if (keyAlgorithmOid.equals("1.2.840.10045.2.1")) {
            KeyContainer cb = new KeyContainer();
            KeyStoreUtil.populateKey(cb, 3, pkiblob);
            return KeyStoreUtil.buildKeyHolder(cb, defaultPassword).getPrivateKey();
         }
         else if (keyAlgorithmOid.equals("1.3.101.112") || keyAlgorithmOid.equals("1.3.101.113")) {
            KeyContainer cb = new KeyContainer();
            KeyStoreUtil.populateKey(cb, 4, pkiblob);
            return KeyStoreUtil.buildKeyHolder(cb, defaultPassword).getPrivateKey();
         }
      }
      catch(Exception e) {
         throw new ProtocolException(289, "Unable to parse private key");
      }
      // Returns null for algorithms not handled above.
      return null;
   }

   @Override
   public void enumerate(CertificateManager coll) throws Exception {
      // Reports each certificate as PEM with its common name, issuer and hex serial number. The
      // private-key flag comes from looking up the certificate's localKeyId, so with
      // fallbackToFirst set, every certificate reports a key whenever any key exists.
      for (int i = 0; i < certificates.size(); i++) {
         CertificateEntry entry = (CertificateEntry) certificates.get(i);
         TrustedCertEntry cert = entry.certificate;
         coll.notifyCertList(StringUtil.toPem(getEncoded(cert), "CERTIFICATE"), getSubjectCommonName(cert),
                 getIssuer(cert), getSerialNumberHex(cert), hasPrivateKey(entry.localKeyId));
      }
   }

   @Override
   public PublicKey getPublicKey(String subject, byte[] x509encoded) {
      // Sorts the inherited certificates list in place before matching. Unlike getPublicKeyPem,
      // the subject test is a plain substring match on the common name, and no match returns null
      // instead of throwing.
      KeyStoreUtil.sortCertificates(certificates);
      CertificateEntry found = null;
      for (int i = 0; i < certificates.size(); i++) {
         CertificateEntry entry = (CertificateEntry) certificates.get(i);
         if (subject.equals("*") || getSubjectCommonName(entry.certificate).indexOf(subject) > -1)
            found = entry;
         if (StringUtil.bytesEqual(x509encoded, getEncoded(entry.certificate)))
            found = entry;
      }
      if (found == null)
         return null;
      return toPublicKey(found.certificate);
   }

   @Override
   public void createEntry(String subject, int keyType, int keyBits, int keyUsage, CertHandle x509, CredentialBundle keyData, Vector chain, String password, int hashAlg, String hashName, String alias) {
      try {
         // Builds a complete new store with the password kept by load. For a file store (type 2),
         // storeData holds the path and that file is overwritten; otherwise storeData is replaced
         // by the new bytes. Any failure is rethrown as error 291.
         byte[] blob = KeyStoreUtil.buildStore(subject, keyType, this.password, keyBits, keyUsage, x509, keyData, chain, hashAlg, hashName, alias);
         if (storeType == 2) {
            FileOutputStream out = new FileOutputStream(StringUtil.bytesToString(storeData));
            out.write(blob);
            out.close();
         }
         else
            storeData = StringUtil.copyBytes(blob);
      }
      catch(Exception ce) {
         throw new ProtocolException(291, ProtocolException.describe(ce));
      }
   }
}
