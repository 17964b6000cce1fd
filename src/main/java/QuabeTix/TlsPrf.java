package QuabeTix;

import java.lang.reflect.Method;

public class TlsPrf
{
   /**
    * MODE_TLS10 takes the default value 0.
    */
   private static int MODE_TLS10;
   private static int MODE_SHA256 = 1;
   private static int MODE_SHA384 = 2;
   
   public static byte[] prf256(byte[] secret, byte[] seed, int length) throws ProtocolException
   {
      if (ProviderSettings.useFipsApi)
         return fipsKdf(secret, seed, length, MODE_SHA256);

      BinaryValue mac = CryptoFactory.createKeyAgreement("hmacsha256");
      CryptoFactory.setData(mac, secret);
      return expandHmac(mac, seed, length);
   }

   public static byte[] prf384(byte[] secret, byte[] seed, int length) throws ProtocolException
   {
      if (ProviderSettings.useFipsApi)
         return fipsKdf(secret, seed, length, MODE_SHA384);

      BinaryValue mac = CryptoFactory.createKeyAgreement("hmacsha384");
      CryptoFactory.setData(mac, secret);
      return expandHmac(mac, seed, length);
   }

   /**
    * The TLS 1.0 PRF: the secret is split into two halves (sharing the
    * middle byte when its length is odd), P_hash is computed with the
    * MD5 based MAC on the first half and the SHA1 based MAC on the
    * second, and the two outputs are XORed together to form the result.
    */
   public static byte[] prf10(byte[] secret, byte[] seed, int length) throws ProtocolException
   {
      if (ProviderSettings.useFipsApi)
         return fipsKdf(secret, seed, length, MODE_TLS10);

      int secretLength = secret.length;
      // Both halves are ceil(n/2) long, so for n = 5 they are bytes 0..2 and 2..4 and share byte
      // 2.
      int halfSecretLength = (int)Math.ceil(secretLength / 2.0);

      byte[] secret1 = new byte[halfSecretLength];
      byte[] secret2 = new byte[halfSecretLength];

      System.arraycopy(secret, 0, secret1, 0, halfSecretLength);
      System.arraycopy(secret, secretLength - halfSecretLength,
                          secret2, 0, halfSecretLength);
      BinaryValue md5 = new HmacMd5(secret1);
      BinaryValue sha = new Sha1Digest2(secret2);

      byte []md5Result = expandHmac(md5, seed, length);
      byte []shaResult = expandHmac(sha, seed, length);

      byte []result = new byte[md5Result.length];
      for (int i = 0; i < result.length; i++)
         result[i] = (byte)(md5Result[i] ^ shaResult[i]);
      return result;
   }

   /**
    * Each round adds one MD5 output, 16 bytes, so 40 output bytes take three rounds with letters
    * 'A', 'B' and 'C'.
    */
   public static byte[] legacyDerive(byte[] bpasswd, byte[] salt, int outLength) throws ProtocolException
   {
      if (ProviderSettings.useFipsApi)
      {
         // This derivation is refused outright in FIPS mode.
         throw new ProtocolException("FIPS does not support this algorithm.");
      }
      
      DigestBase md5 = CryptoFactory.createHash("MD5");
      DigestBase sha = CryptoFactory.createHash("SHA1");

      byte[] out = new byte[outLength];

      // The fixed 100-byte buffer limits the loop to 100 rounds.
      byte[] A = new byte[100];
      int l;
      int t;
      byte c = 'A';
      int pos = 0;
      int outPos = 0;

      // round t: MD5(password || SHA1(letter repeated t times || password || salt)),
      // with the letter running 'A', 'B', 'C', ...
      for (t = 1; outLength > 0; t++)
      {
         for (l = 0; l < t; l++)
            A[l] = c;

         sha.reset();
         sha.transformInto(A, 0, t, A, 0);
         sha.transformInto(bpasswd, 0, bpasswd.length, bpasswd, 0);
         sha.transform(salt, 0, salt.length);
         byte[] shaBytes = CryptoFactory.getDigest(sha);

         md5.reset();
         md5.transformInto(bpasswd, 0, bpasswd.length, bpasswd, 0);
         md5.transform(shaBytes, 0, shaBytes.length);
         byte[] md5Bytes = CryptoFactory.getDigest(md5);

         int count = Math.min(md5Bytes.length, outLength);
         System.arraycopy(md5Bytes, 0, out, outPos, count);
         outLength -= count;
         outPos += count;
         c++ ;
      }

      return out;
   }

   /**
    * Expands the seed with the TLS P_hash construction:
    * A(i) = MAC(A(i-1)), output blocks are MAC(A(i) || seed).
    */
   private static byte[] expandHmac(BinaryValue mac, byte[] seed, int length) throws ProtocolException
   {
      // the cycle starts with A(0) = seed
      byte[] out = new byte[length];
      byte[] A = seed;

      // room for one MAC output in front of the seed
      int macSize = mac.getDigestLength() / 8;
      byte[] base = new byte[seed.length + macSize];
      // copy seed to base *after* skipping first macSize bytes
      // thus A would be included in subsequent calcs
      System.arraycopy(seed, 0, base, macSize, seed.length);

      int outPos = 0;
      while (length > 0)
      {
         // compute A(i)
         A = mac.digest(A).clone();

         // copy A(i) to start of base
         System.arraycopy(A, 0, base, 0, A.length);
         byte[] P = mac.digest(base).clone();
         // The last block is truncated so the output is exactly length bytes.
         int mcount = Math.min(P.length, length);

         System.arraycopy(P, 0, out, outPos, mcount);
         outPos += mcount;
         length -= mcount;
      }
      return out;
   }

   /**
    * Uses reflection so the code has no compile-time dependency on the FIPS library. Any failure
    * is rethrown as ProtocolException carrying only the message.
    */
   private static byte[] fipsKdf(byte[] psk, byte[] seed, int length, int version) throws ProtocolException
   {
      byte[] result = new byte[length];
      try
      {
         Class fipsKDFFactoryClazz = Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSOperatorFactory");
         Object fipsKDFFactoryInstance = fipsKDFFactoryClazz.getConstructor().newInstance();
         
         Class fipsKDFClazz = Class.forName("org.bouncycastle.crypto.fips.FipsKDF");
         
         Method createKDFCalculatorMethod = fipsKDFFactoryClazz.getDeclaredMethod("createKDFCalculator", Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSParameters"));
         
         Object fipsKDFParametersWithPRFBuilderKind = null;
         Object parametersWithPRFBuilder = new Object();
         
         Method usingMethod = null;
         
         if (version == MODE_TLS10)
         {
            parametersWithPRFBuilder = fipsKDFClazz.getDeclaredField("TLS1_0").get(null);
            Class parametersBuilderClazz = Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSParametersBuilder");
            usingMethod = parametersBuilderClazz.getMethod("using", byte[].class, String.class, byte[][].class);
         }
         else
         {
            fipsKDFParametersWithPRFBuilderKind = fipsKDFClazz.getDeclaredField("TLS1_2").get(null);
            Class tlsPRFClazz = Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSPRF");
            Object tlsPRFEnums[] = tlsPRFClazz.getEnumConstants();
            
            Class withPRFBuilderClazz = Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSParametersWithPRFBuilder");
            Method withPRFMethod = withPRFBuilderClazz.getMethod("withPRF", tlsPRFClazz);
            
            usingMethod = withPRFBuilderClazz.getMethod("using", byte[].class, String.class, byte[][].class);

            // The first TLSPRF enum constant is used for SHA-256 and the second for SHA-384, so
            // this depends on the enum's declaration order.
            if (version == MODE_SHA256)   
               parametersWithPRFBuilder = withPRFMethod.invoke(fipsKDFParametersWithPRFBuilderKind, tlsPRFEnums[0]);
            else if (version == MODE_SHA384)
               parametersWithPRFBuilder = withPRFMethod.invoke(fipsKDFParametersWithPRFBuilderKind, tlsPRFEnums[1]);
         }
         
         byte[][] seedArray = { seed };         
         // The label is passed as an empty string because the caller already folds the label into
         // the seed.
         Object prtkdfParameters = usingMethod.invoke(parametersWithPRFBuilder, psk, "", seedArray);
         Object kdfCalculator = createKDFCalculatorMethod.invoke(fipsKDFFactoryInstance, prtkdfParameters);
         
         Class kdfCalculatorClazz = Class.forName("org.bouncycastle.crypto.KDFCalculator");
         Method generateBytesMethod = kdfCalculatorClazz.getMethod("generateBytes", byte[].class);   
         generateBytesMethod.invoke(kdfCalculator, result);
         
      }
      catch(Exception ex)
      {
         throw new ProtocolException(ex.getMessage());
      }
              
      return result;
   }
}
