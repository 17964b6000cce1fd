/*
 * Holds one TLS connection's handshake state: randoms, secrets, negotiated version and cipher
 * suite, local and peer certificates, and a read and a write CipherContext. Setters for keys and
 * IVs route client and server material to the read or write side according to isClient.
 * protocolIndex, derived by updateProtocolVersion, picks the hash for finished hashes, the PRF and
 * signatures. Certificate keys are turned from JCA key objects into unsigned byte forms for
 * CryptoFactory, and one lazily generated 512-bit RSA key is shared by all instances for the
 * ephemeral RSA path.
 */
package QuabeTix;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class TlsSessionState
{
   // Client variables, hold the handshake state
   // during processing of a TLS handshake
   public boolean isClient = true;
   public byte[] clientRandom;
   public byte[] serverRandom;

   public boolean secureRenegotiation = false;

   // Certificates and Key information
   private RsaKeyData cachedRsaParams;
   /**
    * Once set through setRsaParams or copyFrom, getRsaPublicParams returns cachedRsaParams for any
    * RSA certificate instead of reading the certificate's key.
    */
   private boolean hasRsaParams = false;
   public DiffieHellman keyInfo;
   public CertHandle certificate;
   public CertHandle peerCertificate = null;

   public byte[] handshakeHashes;
   public byte[] premasterSecret;
   public byte[] ivBuffer;
   public byte[] encryptedKey;
   public byte[] clientLabel;
   public byte[] serverLabel;
   /**
    * Signature scheme codes: peerHashAlgorithm is used when checking what the peer sent, and
    * hashAlgorithm for what this side sends.
    */
   public int peerHashAlgorithm;
   public byte[] verifyHash;
   public int hashAlgorithm;
   public boolean resumed;
   public int cipherKeyLength;
   public byte[] sessionTicket;

   
   public short version;
   public short cipherSuite;
   public byte[] masterSecret;
   public byte[] sessionId;

   // Internal State
   public int protocolIndex = 0;

   // Cached references to read/write states
   public CipherContext readState = new CipherContext();
   public CipherContext writeState = new CipherContext();

   /**
    * Guards the one-time generation in getEphemeralRsaKey; the key and its flag are static, so
    * every instance shares one key.
    */
   static private Object rsaKeyLock = new Object();
   private static boolean rsaKeyReady = false;
   private static RsaKeyData cachedRsaKey;

   public TlsSessionState()
   {
   
   }

   public boolean isSsl3( )
   {
      // Version codes follow the wire format, with 0x0300 for SSL 3.0, 0x0301 for TLS 1.0 and
      // 0x0303 for TLS 1.2, so ordered comparisons work.
      return version == 0x0300;
   }
   
   public boolean isTls10OrLater()
   {
      return version >= 0x0301;
   }

   public boolean isTls11OrLater()
   {
      return version >= 0x0302; // TLS 1.1
   }
   
   public boolean isTls12( )
   {
      return version == 0x0303;
   }

   public boolean isTls13()
   {
      return isTls13Version( version );
   }

   public CipherSuiteComparator getCipherState(boolean write)
   {
      CipherContext local = null;

      if (write)
         local = writeState;
      else
         local = readState;

      return local.engine;
   }

   public boolean isWriteEncrypted( )
   {
      return writeState.isClosed();
   }
   
   public boolean isReadEncrypted( )
   {
      return readState.isClosed();
   }
   
   public void setRsaParams( RsaKeyData data )
   {
      cachedRsaParams = data;
      hasRsaParams = true;
   }

   /**
    * Preference order: the keyInfo object's size, then a fixed 512 when ephemeral RSA is needed,
    * then the bit length of the RSA modulus from the peer's certificate on a client or this side's
    * own certificate on a server. Any failure there, such as a non-RSA key, gives 0; a 2048-bit
    * modulus gives 2048.
    */
   public int getKeySize()
   {
      int keySize = 0;

      if (keyInfo != null)
      {
         keySize = keyInfo.getKeySize( );
      }
      else if (needsEphemeralRsa())
         keySize = 512;
      else
      {
         try
         {
            RsaKeyData data = isClient ? getRsaPublicParams(peerCertificate) : getRsaPrivateParams(certificate);
            BigInteger bi = new BigInteger(1, data.modulus);
            keySize = bi.bitLength();
         }
         catch ( Exception e )
         {
            // an unknown key size is reported as 0
         }
      }

      return keySize;
   }
   
   /**
    * On a client the write context gets both keys and on a server the read context, so one call
    * sets up the client-to-server direction on either side; setReadKeys covers the
    * server-to-client direction.
    */
   public void setWriteKeys( byte[] clientKey, byte[] serverKey ) throws ProtocolException
   {
      if ( isClient )
         writeState.transform( clientKey, serverKey );
      else
         readState.transform( clientKey, serverKey );
   }
   
   public void setReadKeys( byte[] clientKey, byte[] serverKey ) throws ProtocolException
   {
      if ( isClient )
         readState.transform( clientKey, serverKey );
      else
         writeState.transform( clientKey, serverKey );
   }

   /**
    * Each side's own key goes to its write context and the peer's key to its read context.
    */
   public void setKeyBlock( byte[] clientKey, byte[] serverKey ) throws ProtocolException
   {
      if ( isClient )
      {
         readState.update( serverKey );
         writeState.update( clientKey );
      }
      else
      {
         readState.update( clientKey );
         writeState.update( serverKey );
      }
   }

   /**
    * Same routing as setKeyBlock, applied to the IVs of the two contexts.
    */
   public void setMacSecrets( byte[] clientSecret, byte[] serverSecret ) throws ProtocolException
   {
      if ( isClient )
      {
         readState.setIv( serverSecret );
         writeState.setIv( clientSecret );
      }
      else
      {
         readState.setIv( clientSecret );
         writeState.setIv( serverSecret );
      }
   }
   
   public void updateProtocolVersion( )
   {
      // The read engine maps version to the index used by computeFinishedHash, encryptWithCipher
      // and signHash, so version and the read engine must be set first.
      protocolIndex = readState.engine.getPrfIndex( version );
   }

   public byte[] computeFinishedHash(byte[] buffer) throws ProtocolException
   {
      // Index 0 uses the combined MD5 and SHA-1 hash, 1 uses SHA-256 and 2 uses SHA-384; a fresh
      // hash object is built on each call, and any other index fails with code 276.
      switch (protocolIndex)
      {
         case 0:
         {
            ICryptoHash hash = CryptoFactory.createCombinedHash("MD5SHA1");
            return hash.computeHash(buffer);
         }
         case 1:
         {
            ICryptoHash hash = CryptoFactory.createHash("SHA256");
            return hash.computeHash(buffer);
         }

         case 2:
         {
            ICryptoHash hash = CryptoFactory.createHash("SHA384");
            return hash.computeHash(buffer);
         }
         default:
            throw new ProtocolException(276, "Unsupported TLS version.");

      }

   }

   /**
    * Builds 64 bytes of 0x20, a context string, one zero byte and the finished hash of hash, then
    * returns either that buffer or its digest. The context names the signer: writing as client or
    * reading as server uses the client context. Example with protocolIndex 1: 64 + context length
    * + 1 + 32 bytes before the final step.
    */
   public byte[] computeVerifyData(byte[] hash, boolean write) throws ProtocolException
   {
      byte[] returnedHash = computeFinishedHash(hash);

      ByteBuilder buffer = new ByteBuilder();
      int count = 0;
      while (count < 64)
      {
         buffer.appendByte((byte) 32 );
         count++;
      }

      if (isClient)
      {
         if (write)
            buffer.append(TlsUtils.CLIENT_CERT_VERIFY_CONTEXT);
         else
            buffer.append(TlsUtils.SERVER_CERT_VERIFY_CONTEXT);
      }
      else
      {
         if (write)
            buffer.append(TlsUtils.SERVER_CERT_VERIFY_CONTEXT);
         else
            buffer.append(TlsUtils.CLIENT_CERT_VERIFY_CONTEXT);
      }

      buffer.appendByte((byte) 0);
      buffer.append(returnedHash);

      byte[] result;
      // Own signatures use hashAlgorithm and the peer's use peerHashAlgorithm; schemes 0x807 and
      // 0x808 return the unhashed buffer, and any other is hashed with TlsUtils.hashNameForScheme.
      int signatureAlgorithm = write ? hashAlgorithm : peerHashAlgorithm;
      if (signatureAlgorithm == 0x807 || signatureAlgorithm == 0x808 )
      {
         // EdDSA schemes sign the content as is
         result = buffer.toArray();
      }
      else
      {
         ICryptoHash signHash = CryptoFactory.createHash( TlsUtils.hashNameForScheme(signatureAlgorithm) );
         result = signHash.computeHash(buffer.toArray());
      }
      return result;
   }
   
   /**
    * Passing true gives this side's label and false the peer's; SSL 3.0 uses the tag constants and
    * later versions the finished labels.
    */
   public byte[] getFinishedLabel( boolean sender )
   {
      if ( sender )
      {
         if (isSsl3())
            return isClient ? TlsUtils.CLIENT_TAG : TlsUtils.SERVER_TAG;
         else
           return isClient ? TlsUtils.CLIENT_FINISHED_LABEL : TlsUtils.SERVER_FINISHED_LABEL;
      }
      else
      {
         if (isSsl3())
            return isClient ? TlsUtils.SERVER_TAG : TlsUtils.CLIENT_TAG;
         else
            return isClient ? TlsUtils.SERVER_FINISHED_LABEL : TlsUtils.CLIENT_FINISHED_LABEL;
      }
   }

   public SessionTicket createKeyExchangeContext()
   {
      return new SessionTicket(clientRandom, serverRandom);
   }

   /**
    * Copies the resumable fields by reference, so arrays and certificates are shared, not cloned;
    * isClient, keyInfo, the hash algorithm codes and both cipher contexts are left as they were.
    */
   public void copyFrom(TlsSessionState keySource )
   {
      this.masterSecret = keySource.masterSecret;
      this.cipherSuite = keySource.cipherSuite;
      this.secureRenegotiation = keySource.secureRenegotiation;
      this.serverRandom = keySource.serverRandom;
      this.cachedRsaParams = keySource.cachedRsaParams;
      this.hasRsaParams = keySource.hasRsaParams;
      this.certificate = keySource.certificate;
      this.peerCertificate = keySource.peerCertificate;
      this.version = keySource.version;
      this.sessionId = keySource.sessionId;
      this.clientRandom = keySource.clientRandom;
      this.protocolIndex = keySource.protocolIndex;
   }

   /**
    * Only an exportable read engine can require it. In that case the result is true with no
    * certificate, with a modulus over 512 bits (e.g. 1024) or when reading the key throws
    * ProtocolException; a 512-bit key gives false.
    */
   public boolean needsEphemeralRsa( )
   {
      boolean isTempRSA = false;

      if ( readState.engine.isExportable() )
      {
         if (certificate == null)
            isTempRSA = true;
         else
         {
            try
            {
               int length;
               BigInteger bi;
               RsaKeyData data = getRsaPrivateParams(certificate);
               bi = new BigInteger(1, data.modulus);
               length = bi.bitLength();

               if (length > 512)
                  isTempRSA = true;
            }
            catch (ProtocolException ce )
            {
               // return default of true
               isTempRSA = true;
            }
         }
      }

      return isTempRSA;
   }

   public static RsaKeyData getEphemeralRsaKey() throws ProtocolException
   {
      // Double-checked lazy generation: the 512-bit key is created once per process and returned
      // to every later caller.
      if (!rsaKeyReady)
      {
         synchronized (rsaKeyLock)
         {
            if (!rsaKeyReady)
            {
               int keySize = 512;
               IndexedCollection provider = CryptoFactory.createKeyGenerator("RSA");
               CryptoFactory.initKeyGenerator(provider, keySize);
               cachedRsaKey = (RsaKeyData) CryptoFactory.generateKey(provider, true);
               rsaKeyReady = true;
            }
         }
      }
      return cachedRsaKey;
   }

   /**
    * The seed argument becomes encryptWithCipher's first parameter and keyMaterial its seed. A
    * non-empty serverRandom is prepended, so 32 + 32 bytes become a 64-byte seed, while an empty
    * one leaves keyMaterial unchanged.
    */
   public byte[] encryptPremaster(byte[] seed, byte[] serverRandom, byte[] keyMaterial, int length ) throws Exception
   {
      if ( serverRandom.length > 0 )
      {
         byte[] tempBuffer = TlsUtils.concat(serverRandom, keyMaterial);
         keyMaterial = tempBuffer;
      }

      return encryptWithCipher( seed, keyMaterial, length );
   }

   public byte[] encryptWithCipher(byte[] rawData, byte[] seed, int length)
         throws Exception
   {
      byte[] encryptedData;

      // SSL 3.0 is tested before protocolIndex; index 1 and 2 select the SHA-256 and SHA-384
      // routines, every other index the TLS 1.0 routine, with length passed through.
      if ( isSsl3( )  )
      {
         encryptedData = TlsPrf.computeSsl3(rawData, seed, length);
      }
      else if ( protocolIndex == 1 )
      {
         encryptedData = TlsPrf.computeTls12Sha256(rawData, seed, length);
      }
      else if ( protocolIndex==2 )
      {
         encryptedData = TlsPrf.computeTls12Sha384(rawData, seed, length);
      }
      else
      {
         encryptedData = TlsPrf.computeTls10(rawData, seed, length);
      }

      return encryptedData;
   }

   public void encryptAndWrite(byte[] data, BinaryBuffer buffer) throws Exception
   {
      byte[] encryptedData;
      if (peerCertificate.getKeyType() != 1)
         throw new ProtocolException(278, "Public Key Encryption only supported with RSA certificates");
      encryptedData = CryptoFactory.rsaEncrypt(getRsaPublicParams(peerCertificate), data, false);

      int offset = encryptedData.length;
      int length = offset;

      // TLS 1.0 and later prefix the ciphertext with its length, while SSL 3.0 writes it bare.
      // offset equals length, so writeBytes copies the whole array from index 0, e.g. 256 bytes
      // after writeLength(256).
      if (this.isTls10OrLater())
      {
         buffer.writeLength(offset);
      }
      buffer.writeBytes(encryptedData, encryptedData.length - length, length);

   }

   public byte[] decryptRsa(byte[] data) throws Exception
   {
      if (certificate.getKeyType() != 1)
         throw new ProtocolException(278, "Public Key Encryption only supported with RSA certificates");

      RsaKeyData key;
      // The shared ephemeral key replaces the certificate key whenever needsEphemeralRsa holds,
      // and one leading zero byte is removed from the result.
      if (needsEphemeralRsa())
         key = getEphemeralRsaKey();
      else
         key = getRsaPrivateParams(certificate);

      byte[] decryptedData = CryptoFactory.rsaDecrypt(key, data, false);

      return stripLeadingZero(decryptedData);
   }

   public boolean verifySignature(byte[] signature, byte[] data, String algorithm) throws Exception
   {
      // The explicit flag is derived from peerHashAlgorithm through requiresExplicitIv;
      // verifySignatureWith lets the caller pass it instead.
      return verifyWithCertificate(peerCertificate, signature, data, algorithm, requiresExplicitIv(peerHashAlgorithm));

   }

   public boolean verifySignatureWith(byte[] signature, byte[] data, String algorithm, boolean isExplicit ) throws Exception
   {
      return verifyWithCertificate(peerCertificate, signature, data, algorithm, isExplicit );

   }

   private boolean verifyWithCertificate(CertHandle cert, byte[] signature, byte[] data, String algorithm, boolean isExplicit ) throws Exception
   {
      // Key type 1 uses RSA, 3 uses ECDSA and 4 uses EdDSA with an empty context; any other type
      // goes to DSA, where getDsaPublicParams throws 278 unless the type is 2.
      if (cert.getKeyType() == 1)
         return CryptoFactory.rsaVerify(getRsaPublicParams(cert), data, signature, algorithm, isExplicit, algorithm, -1);
      else if (cert.getKeyType() == 3)
         return CryptoFactory.ecdsaVerify(getEcKeyParams(cert), data, signature, algorithm);
      else if (cert.getKeyType() == 4)
         return CryptoFactory.eddsaVerify(getEcKeyParams(cert), data, signature, "");
      else
         return CryptoFactory.dsaVerify(getDsaPublicParams(cert), data, signature, algorithm);
   }

   public byte[] signHash(byte[] buffer) throws ProtocolException
   {
      // Outside TLS 1.3 the hash follows protocolIndex: MD5SHA1 by default, SHA256 for 1 and
      // SHA384 for 2. TLS 1.3 RSA and EC signatures use the scheme's hash instead.
      String hashName ="MD5SHA1";
      if (protocolIndex == 1)
      {
         hashName = "SHA256";
      }
      else if (protocolIndex == 2)
      {
         hashName = "SHA384";
      }
      if (certificate.getKeyType() == 1)
         return CryptoFactory.rsaSign(getRsaPrivateParams(certificate), buffer, isTls13() ? TlsUtils.hashNameForScheme(hashAlgorithm) : hashName, requiresExplicitIv(hashAlgorithm));

      else if (certificate.getKeyType() == 3)
         return CryptoFactory.ecdsaSign(getEcKeyParams(certificate), buffer, isTls13() ? TlsUtils.hashNameForScheme(hashAlgorithm) : hashName, false, null, 0, true);
      else if (isTls13() && certificate.getKeyType() == 4)
         return CryptoFactory.eddsaSign(getEcKeyParams(certificate), buffer, "");
      else
      {
         // Reached for any key type other than 1 or 3, and for type 4 outside TLS 1.3. The raw
         // signature is split into its first 20 bytes as r and the rest as s, e.g. 40 bytes into
         // 20 and 20, and then re-encoded.
         byte[] dsaSignature = CryptoFactory.dsaSign(getDsaPrivateParams(certificate), buffer, "SHA1");
         byte[] r = new byte[20];
         byte[] s = new byte[dsaSignature.length - 20];

         System.arraycopy(dsaSignature, 0, r, 0, 20);
         System.arraycopy(dsaSignature, 20, s, 0, s.length);
         return CryptoFactory.encodeDsaSignature(r, s);
      }
   }

   /**
    * Removes at most one zero byte, so {0, 0, 5} becomes {0, 5}; an empty array throws
    * ArrayIndexOutOfBoundsException.
    */
   public static byte[] stripLeadingZero(byte[] input )
   {
      // removes a single leading zero byte, such as a sign byte
      if (input[0] == 0)
      {
         byte[] temp = new byte[input.length - 1];
         System.arraycopy(input, 1, temp, 0, temp.length);
         input = temp;
      }
      return input;
   }

   private RsaKeyData getRsaPrivateParams(CertHandle cert ) throws ProtocolException, ProtocolException
   {
      RsaKeyData properties;

      // A null certificate fails with code 278; the private key is cast to RSAPrivateKey without a
      // type check.
      if ( cert != null )
      {
         properties = new RsaKeyData( );
         RSAPrivateKey pkey = (RSAPrivateKey) cert.getPrivateKey( );
         properties.modulus = toUnsignedBytes(pkey.getModulus());
         properties.privateExponent = toUnsignedBytes(pkey.getPrivateExponent());

         // CRT fields are filled only for an RSAPrivateCrtKey; otherwise only modulus and private
         // exponent are set.
         if ( pkey instanceof RSAPrivateCrtKey )
         {
            RSAPrivateCrtKey crt = (RSAPrivateCrtKey) pkey;

            properties.publicExponent = toUnsignedBytes(crt.getPublicExponent());
            properties.primeP = toUnsignedBytes(crt.getPrimeP());
            properties.primeQ = toUnsignedBytes(crt.getPrimeQ());
            properties.primeExponentP = toUnsignedBytes(crt.getPrimeExponentP());
            properties.primeExponentQ = toUnsignedBytes(crt.getPrimeExponentQ());
            properties.crtCoefficient = toUnsignedBytes(crt.getCrtCoefficient());
         }
      }
      else
      {
         throw new ProtocolException(278, "Have no Certificate to get private keys from");
      }

      return properties;
   }

   private RsaKeyData getRsaPublicParams(CertHandle cert) throws ProtocolException
   {
      // The null and key-type checks run before the cache, so cachedRsaParams is returned only for
      // RSA certificates; a null public key yields an empty RsaKeyData.
      if (cert == null || cert.getKeyType() != 1 )
         throw new ProtocolException(278, "No RSA Public Key Available");

      if (hasRsaParams)
         return cachedRsaParams;

      RSAPublicKey k = (RSAPublicKey) cert.getPublicKey( );

      RsaKeyData properties;

      properties = new RsaKeyData( );
      if (k != null)
      {
         properties.modulus = toUnsignedBytes(k.getModulus());
         properties.publicExponent = toUnsignedBytes(k.getPublicExponent());
      }
      return properties;
   }

   private DsaKeyData2 getDsaPrivateParams(CertHandle certificate)
   {
      DSAParams params = null;

      if ( certificate != null )
      {
         DSAPrivateKey pkey = (DSAPrivateKey) certificate.getPrivateKey( );
         DsaKeyData2 properties = new DsaKeyData2( );
         // A null private key or null parameters leave the matching fields unset rather than
         // failing.
         if (pkey != null)
         {
            properties.privateValue = toUnsignedBytes(pkey.getX());
            params = pkey.getParams();
         }
         if ( params != null )
         {
            properties.prime = toUnsignedBytes(params.getP());
            properties.base = toUnsignedBytes(params.getG());
            properties.subprime = toUnsignedBytes(params.getQ());
         }
         return properties;
      }
      else
      {
         throw new ProtocolException(278, "Have no Certificate to get private keys from");
      }
   
   }

   private DsaKeyData2 getDsaPublicParams(CertHandle certificate)
   {
      // Requires key type 2 and a non-null public key; anything else fails with code 278.
      if (certificate != null && certificate.getKeyType() == 2)
      {
         DSAPublicKey k = (DSAPublicKey) certificate.getPublicKey( );
         if ( k != null )
         {
            DSAParams params = null;

            DsaKeyData2 properties = new DsaKeyData2( );
            if (k != null)
            {
               properties.publicValue = toUnsignedBytes(k.getY());
               params = k.getParams();
            }
            if ( params != null )
            {
               properties.prime = toUnsignedBytes(params.getP());
               properties.base = toUnsignedBytes(params.getG());
               properties.subprime = toUnsignedBytes(params.getQ());
            }
            return properties;
         }
      }
      throw new ProtocolException(278, "No DSA Public Key Available");
   }

   private EcKeyData getEcKeyParams(CertHandle certificate )
   {
      // Key type 4 loads an EdDSA key; every other type loads an EC key.
      return certificate.getKeyType() == 4 ? (EcKeyData) KeyStoreUtil.loadEdDsaKey(certificate)
         : (EcKeyData) KeyStoreUtil.loadEcKey(certificate);
   }

   private byte[] toUnsignedBytes(BigInteger key)
   {
      if (key==null)
         return null;
      // BigInteger(1, ...) reads the two's-complement bytes as a magnitude, and toByteArray adds a
      // zero sign byte when the top bit is set, which stripLeadingZero removes. Example: 0xFF01
      // gives {0x00, 0xFF, 0x01}, returned as {0xFF, 0x01}; zero becomes an empty array.
      return stripLeadingZero(new BigInteger(1, key.toByteArray()).toByteArray());
   }

   private boolean requiresExplicitIv(int hashAlgorithm)
   {
      // True only for TLS 1.3 with scheme codes 0x0804 to 0x0806; the result is passed as the
      // explicit flag to rsaSign and rsaVerify.
      return isTls13() && (hashAlgorithm == 0x0804 || hashAlgorithm == 0x0805 || hashAlgorithm == 0x0806);
   }

   public static boolean isTls13Version(int version)
   {
      // 0x0304 is the TLS 1.3 wire version.
      return version == 0x0304;
   }
}
