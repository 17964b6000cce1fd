/*
 * Loads a BCFKS key store. load parses the outer DER structure, checks an HMAC over the protected
 * block, decrypts the store and walks its bags, which fill the certificates and privateKeys
 * vectors. Every key comes from deriveKey, which reads the password field that load sets first, so
 * MAC and decryption work only after that assignment. The first certificate becomes entry, and the
 * first private key is imported into a new keyContainer. Errors inside the try blocks of
 * computeMac, decrypt and deriveKey come back as null rather than as exceptions.
 */
package QuabeTix;

import java.util.Vector;

class BcfksKeyStore
{
   /**
    * Holds TrustedCertEntry objects in bag order; it is cleared on each load that gets past
    * decryption.
    */
   public Vector certificates = new Vector();
   /**
    * Holds PEM-armored private key strings; load imports only element 0.
    */
   public Vector privateKeys = new Vector();
   /**
    * Set to the raw input of the last load that finished parsing all its bags.
    */
   public byte[] encodedStore = ProviderSettings.EMPTY_BYTES;
   public MessageHolder entry = null;
   public KeyContainer keyContainer = null;

   /**
    * Set by load and read by deriveKey, which turns it into big-endian UTF-16 bytes.
    */
   private String password = "";
   /**
    * Algorithm OID of the most recently read private key; each later key overwrites it.
    */
   private String keyAlgorithm = "";
   
   public void load(byte[] keyStore, String password) throws ProtocolException
   {
      // A null or empty input returns without changing any field, including password.
      if (null == keyStore || 0 == keyStore.length)
         return;

      // Stored before any parsing because computeMac and decrypt derive their keys from it.
      this.password = password;

      byte[] encryptedStore = null;
      byte[] macValue = null;
      String algorithm = null;
      AlgorithmParams macParams = null;
      AlgorithmParams protParams = null;

      DerEncoder protDataBlock = new DerEncoder(keyStore);
      protDataBlock.parseChildren();

      // The outer sequence needs a protected block as child 0 and an integrity block as child 1.
      if (protDataBlock.childCount() < 2)
         throw new ProtocolException(447, "No more data.");
      //-----------------------------------------------------------------------
      protDataBlock.getChild(0).parseChildren();

      // The protected block holds exactly two things: the protection algorithm and the encrypted
      // store octets.
      if (protDataBlock.getChild(0).childCount() != 2)
         throw new ProtocolException(447, "No more data.");

      protParams = new AlgorithmParams();
      protParams.decode(protDataBlock.getChild(0).getChild(0).getData());

      // Only this one protection algorithm OID is accepted; its parameters later drive decrypt.
      if (!protParams.algorithm.oid.equals("1.2.840.113549.1.5.13"))
         throw new ProtocolException("BCFKS KeyStore cannot recognize protection algorithm.");

      protDataBlock.getChild(0).getChild(1).parseChildren();
      encryptedStore = protDataBlock.getChild(0).getChild(1).readValue();

      //-----------------------------------------------------------------------
      protDataBlock.getChild(1).parseChildren();

      // The integrity block holds the MAC algorithm, its key derivation parameters and the MAC
      // value, in that order.
      if (protDataBlock.getChild(1).childCount() != 3)
         throw new ProtocolException(447, "No more data.");

      macParams = new AlgorithmParams();
      macParams.decode(protDataBlock.getChild(1).getChild(0).getData());
      // Only the OID of the first entry is kept, so macParams can be reused for the derivation
      // parameters.
      algorithm = macParams.algorithm.oid;

      macParams = new AlgorithmParams();
      macParams.decode(protDataBlock.getChild(1).getChild(1).getData());

      protDataBlock.getChild(1).getChild(2).parseChildren();
      macValue = protDataBlock.getChild(1).getChild(2).readValue();

      // The MAC covers the encoded bytes of the whole protected block, so a tampered store is
      // rejected before any decryption is attempted.
      byte[] k = computeMac(protDataBlock.getChild(0).data, algorithm, macParams);
      if (!StringUtil.bytesEqual(macValue, k))
         throw new ProtocolException("BCFKS KeyStore corrupted: MAC calculation failed.");

      // The label becomes part of the derivation input, which keeps the store key apart from the
      // per-entry keys.
      byte[] storeData = decrypt(encryptedStore, "STORE_ENCRYPTION", protParams.parameters);
      if (storeData == null)
         throw new ProtocolException("Decrypted failed.");

      DerEncoder secretKeyDataBlock = new DerEncoder(storeData);
      secretKeyDataBlock.parseChildren();
      // Child 0 is the version and child 4 is the sequence of bags; children 2 and 3 are read as
      // raw values, and child 1 is not read.
      long version = secretKeyDataBlock.getChild(0).readInt();
      byte[] reserved1 = secretKeyDataBlock.getChild(2).readValue();
      byte[] reserved2 = secretKeyDataBlock.getChild(3).readValue();
      secretKeyDataBlock.getChild(4).parseChildren();

      // Clearing happens only after decryption succeeds, so a load that fails earlier leaves the
      // previous contents in place.
      certificates.removeAllElements();
      privateKeys.removeAllElements();

      for (int i = 0; i < secretKeyDataBlock.getChild(4).childCount(); i++)
      {
         secretKeyDataBlock.getChild(4).getChild(i).parseChildren();
         readBag(secretKeyDataBlock.getChild(4).getChild(i));
      }
      
      encodedStore = keyStore;

      MessageHolder cert = null;

      // Only the first certificate is exposed as entry; if there is none, load throws.
      if (certificates.size() == 0)
         cert = null;
      else
         cert = new MessageHolder((TrustedCertEntry)certificates.get(0));

      entry = cert;
      if (entry == null)
         throw new ProtocolException("error");

      keyContainer = new KeyContainer();
      // This needs at least one private key bag, because Vector.get(0) on an empty vector throws
      // ArrayIndexOutOfBoundsException.
      KeyStoreUtil.importKey(keyContainer, (String)privateKeys.get(0));
   }

   /**
    * Child 0 gives the bag type and child 4 the encoded payload; the type decides which reader
    * handles the payload.
    */
   private void readBag(DerEncoder bag) throws ProtocolException
   {
      int type = bag.getChild(0).readInt();
      byte[] attributes_0 = bag.getChild(1).readValue();

      byte[] reserved1 = bag.getChild(2).readValue();

      byte[] reserved2 = bag.getChild(3).readValue();

      byte[] encoded = bag.getChild(4).readValue();

      byte[] attributes_1 = null;
      if (bag.childCount() == 6)
      {
         attributes_1 = bag.getChild(5).readValue();
      }

      switch(type)
      {
         case 1:
         case 3:
            // Types 1 and 3 carry an encrypted private key followed by a sequence of certificates,
            // and each certificate is appended to certificates in order.
            DerEncoder chainData = new DerEncoder(encoded);
            chainData.parseChildren();

            chainData.getChild(0).parseChildren();
            readPrivateKey(chainData.getChild(0));

            chainData.getChild(1).parseChildren();
            for (int i = 0; i < chainData.getChild(1).childCount(); i++)
            {
               TrustedCertEntry messageHolder = new TrustedCertEntry();
               messageHolder.decode(chainData.getChild(1).getChild(i).getData());
               certificates.add((Object)messageHolder);
            }

            break;
         case 2:
         case 4:
            // Types 2 and 4 carry an encrypted secret key; any other type throws.
            DerEncoder secretKeyData = new DerEncoder(encoded);
            secretKeyData.parseChildren();
            readSecretKey(secretKeyData);
            break;
         default:
            throw new ProtocolException("BCFKS KeyStore unable to recover secret key: type not recognized");
      }
   }

   /**
    * Checks the protection OID, decrypts child 1 under the SECRET_KEY_ENCRYPTION label, and parses
    * the result as an OID followed by key octets.
    */
   private void readSecretKey(DerEncoder bag) throws ProtocolException
   {

      AlgorithmParams algorithmParams = new AlgorithmParams();
      algorithmParams.decode(bag.getChild(0).getData());

      if (!algorithmParams.algorithm.oid.equals("1.2.840.113549.1.5.13"))
         throw new ProtocolException("BCFKS KeyStore cannot recognize protection algorithm.");

      byte[] secretKeyData = bag.getChild(1).readValue();

      byte[] keyData = decrypt(secretKeyData, "SECRET_KEY_ENCRYPTION", algorithmParams.parameters);

      DerEncoder keyBuffer = new DerEncoder(keyData);
      keyBuffer.parseAll();

      String oid = keyBuffer.getChild(0).readOidString();
      byte[] octets = keyBuffer.getChild(1).readValue();
   }

   /**
    * Decrypts child 1 under the PRIVATE_KEY_ENCRYPTION label, parses it as PrivateKeyInfo,
    * re-encodes it and appends the armored text to privateKeys.
    */
   private void readPrivateKey(DerEncoder bag) throws ProtocolException
   {
      AlgorithmParams algorithmParams = new AlgorithmParams();
      algorithmParams.decode(bag.getChild(0).getData());

      if (!algorithmParams.algorithm.oid.equals("1.2.840.113549.1.5.13"))
         throw new ProtocolException("BCFKS KeyStore cannot recognize protection algorithm.");

      byte[] privateKeyData = bag.getChild(1).readValue();
      byte[] keyData = decrypt(privateKeyData, "PRIVATE_KEY_ENCRYPTION", algorithmParams.parameters);

      PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo();
      privateKeyInfo.decode(keyData);
      keyAlgorithm = privateKeyInfo.algorithm.algorithm.oid;

      byte[] encodedKey = privateKeyInfo.toBytes();
      // The key is stored in armored form under the "PRIVATE KEY" label, which is the form
      // KeyStoreUtil.importKey receives in load.
      String armoredKey = StringUtil.bytesToString(StringUtil.toPem(encodedKey, "PRIVATE KEY"));
      String keyEntry = armoredKey;
      privateKeys.add((Object)keyEntry);
   }

   /**
    * Derives a key with the INTEGRITY_CHECK label and returns the HMAC of storeData. Only the OID
    * mapped to HMACSHA512 is handled; an unsupported OID, or any failure inside the try, returns
    * null.
    */
   private byte[] computeMac(byte[] storeData, String macAlgorithm, AlgorithmParams macParams)
   {
      byte[] salt = ProviderSettings.EMPTY_BYTES;
      int iterationCount = 0;
      int keySizeInBits = 0;
      AlgorithmParams prf = new AlgorithmParams();
      BinaryValue mac = null;

      // This check sits outside the try, so a wrong derivation OID throws instead of returning
      // null.
      if (!macParams.algorithm.oid.equals("1.2.840.113549.1.5.12"))
         throw new ProtocolException("BCFKS KeyStore: unrecognized MAC PBKD.");

      DerEncoder pbeParams = new DerEncoder(macParams.parameters.toBytes());
      pbeParams.parseAll();
      // The parameters are the salt, the iteration count, and then either the PRF alone (three
      // children) or a key size followed by the PRF (four); with three children, keySizeInBits
      // stays 0.
      salt = pbeParams.getChild(0).readValue();
      iterationCount = pbeParams.getChild(1).readInt();

      if (pbeParams.childCount() == 3)
         prf.decode(pbeParams.getChild(2).getData());
      else if (pbeParams.childCount() == 4)
      {
         keySizeInBits = pbeParams.getChild(2).readInt();
         prf.decode(pbeParams.getChild(3).getData());
      }

      try
      {
         if (macAlgorithm.equals("1.2.840.113549.2.11"))
         {
            mac = CryptoFactory.createKeyAgreement("HMACSHA512");
            byte[] key = deriveKey("INTEGRITY_CHECK", salt, iterationCount, keySizeInBits, prf.algorithm.oid);
            CryptoFactory.setData(mac, key);
            return mac.digest(storeData);
         }
         else
            throw new ProtocolException("HMAC algorithm \"" + macAlgorithm + "\" is not supported.");
      }
      catch (Exception x)
      {
         return null;
      }
   }

   /**
    * Reads a key derivation part from child 0 and a cipher part from child 1, derives the key for
    * the given label, and decrypts with "aes-ccm"; any failure inside the try returns null.
    */
   private byte[] decrypt(byte[] cipherText, String method, AsnObject cipherParams)
   {
      byte[] salt = null;
      byte[] iv = null;
      byte[] aad = null;
      int iterationCount = 0;
      // These are the defaults when the parameters leave the values out: keySizeInBits stays 32
      // unless a four-child derivation sequence gives one, and the tag stays 12 bytes unless the
      // cipher OID matches.
      int keySizeInBits = 32;
      int macSizeInBytes = 12;
      AlgorithmParams aesCipherParams = new AlgorithmParams();

      DerEncoder p = new DerEncoder(cipherParams.toBytes());
      p.parseAll();

      String algorithm = p.getChild(0).getChild(0).readOidString();

      // When the derivation OID differs, salt stays null and iterationCount stays 0.
      if (algorithm.equals("1.2.840.113549.1.5.12"))
      {
         salt = p.getChild(0).getChild(1).getChild(0).readValue();
         iterationCount = p.getChild(0).getChild(1).getChild(1).readInt();
         if (p.getChild(0).getChild(1).childCount() == 3)
            aesCipherParams.decode(p.getChild(0).getChild(1).getChild(2).getData());
         else if (p.getChild(0).getChild(1).childCount() == 4)
         {
            keySizeInBits = p.getChild(0).getChild(1).getChild(2).readInt();
            aesCipherParams.decode(p.getChild(0).getChild(1).getChild(3).getData());
         }
      }

      // For the matching cipher OID, the IV and the tag length in bytes come from the cipher
      // parameters; otherwise iv stays null.
      if (p.getChild(1).getChild(0).readOidString().equals("2.16.840.1.101.3.4.1.47"))
      {
         iv = p.getChild(1).getChild(1).getChild(0).readValue();
         macSizeInBytes = p.getChild(1).getChild(1).getChild(1).readInt();
      }

      byte[] key = deriveKey(method, salt, iterationCount, keySizeInBits, aesCipherParams.algorithm.oid);

      try
      {
         AeadCipher ccm = (AeadCipher)CryptoProvider.getDefaultProvider().createRandom("aes-ccm");
         // The tag length is set in bits, so the default of 12 bytes becomes 96.
         ccm.setTagLength(macSizeInBytes * 8);
         // the authentication tag is appended to the cipher text
         byte[] mac = new byte[macSizeInBytes];
         // For a 48-byte input with a 12-byte tag, bytes 36 to 47 are the tag and bytes 0 to 35
         // are decrypted.
         System.arraycopy(cipherText, cipherText.length - macSizeInBytes, mac, 0, macSizeInBytes);
         CipherOutput state = ccm.decrypt(key, iv, aad, mac);
         return state.transform(cipherText, 0, cipherText.length - macSizeInBytes);
      }
      catch (Exception x)
      {
         return null;
      }
   }

   // PBKDF2 over the password followed by the purpose label, both as BMP strings
   private byte[] deriveKey(String method, byte[] salt, int iterationCount, int keySizeInBits, String prfAlgorithm)
   {
      // For password "ab" the first part is 00 61 00 62 00 00, and the label's BMP bytes follow
      // directly after it.
      byte[] passwordBuffer = toBmpBytes(password);
      byte[] methodBuffer = toBmpBytes(method);
      byte[] prfInput = new byte[passwordBuffer.length + methodBuffer.length];
      System.arraycopy(passwordBuffer, 0, prfInput, 0, passwordBuffer.length);
      System.arraycopy(methodBuffer, 0, prfInput, passwordBuffer.length, methodBuffer.length);

      // Only two PRF OIDs are mapped, to HMACSHA512 and HMACSHA3_512; any other OID, or a failure
      // in pbkdf2, returns null.
      if (prfAlgorithm.equals("1.2.840.113549.2.11"))
      {
         try
         {
            return CryptoFactory.pbkdf2(iterationCount, "HMACSHA512", prfInput, salt, keySizeInBits);
         }
         catch (Exception x)
         {
         }
      }
      else if (prfAlgorithm.equals("2.16.840.1.101.3.4.2.16"))
      {
         try
         {
            return CryptoFactory.pbkdf2(iterationCount, "HMACSHA3_512", prfInput, salt, keySizeInBits);
         }
         catch (Exception x)
         {
         }
      }

      return null;
   }

   // big-endian UTF-16 with a two-byte zero terminator; empty input gives an empty array
   public static byte[] toBmpBytes(String password)
   {
      // For "ab" the array has (2 + 1) * 2 = 6 bytes; the loop fills the first four, and the last
      // two keep their initial zero.
      if (password.length() > 0)
      {
         byte[] bmpBytes = new byte[(password.length() + 1) * 2];
         for (int i = 0; i != password.length(); i++)
         {
            bmpBytes[i * 2] = (byte)(password.charAt(i) >>> 8);
            bmpBytes[i * 2 + 1] = (byte)password.charAt(i);
         }
         return bmpBytes;
      }
      else
         return new byte[0];
   }
}
