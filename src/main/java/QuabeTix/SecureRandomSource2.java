/*
 * Supplies random bytes from two lazily created, process-wide SecureRandom instances taken from
 * the "BCFIPS" provider.
 */
package QuabeTix;

import java.security.SecureRandom;

class SecureRandomSource2 extends ByteSink2
{
   private String sourceName;

   private static SecureRandom defaultRandom;
   private static SecureRandom nonceRandom;

   public static byte[] generateNonce(int length)
   {
      if (nonceRandom == null)
         nonceRandom = createSecureRandom("NONCEANDIV");
      byte[] data = new byte[length];
      nonceRandom.nextBytes(data);
      return data;
   }

   public static byte[] generateRandomBytes(int length)
   {
      if (defaultRandom == null)
         defaultRandom = createSecureRandom("DEFAULT");
      byte[] data = new byte[length];
      defaultRandom.nextBytes(data);
      return data;
   }

   public SecureRandomSource2(String sourceName)
   {
      // Upper-casing makes the name match case-insensitively; any name other than "NONCEANDIV"
      // draws from the default generator.
      this.sourceName = sourceName.toUpperCase();
   }

   @Override
   public void consume(byte[] buff)
   {
      SecureRandom sr;
      
      if (sourceName.equals("NONCEANDIV"))
      {
         if (nonceRandom == null)
            nonceRandom = createSecureRandom("NONCEANDIV");
         sr = nonceRandom;
      }
      else
      {
         if (defaultRandom == null)
            defaultRandom = createSecureRandom("DEFAULT");
         sr = defaultRandom;
      }

      sr.nextBytes(buff);
   }

   private static SecureRandom createSecureRandom(String algorithm)
   {
      try
      {
         return SecureRandom.getInstance(algorithm, "BCFIPS");
      }
      catch(Exception e)
      {
         // Any lookup failure, such as an unknown algorithm or provider, becomes a
         // ProtocolException carrying only the original message.
         throw new ProtocolException(e.getMessage());
      }
   }
}
