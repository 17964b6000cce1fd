/*
 * Wraps a JCA MessageDigest behind DigestBase. The constructor records the provider and the
 * upper-cased algorithm name, then calls reset to create the digest, so update and finish work
 * right away.
 */
package QuabeTix;

import java.security.MessageDigest;

class DigestAlgorithm extends DigestBase
{
   private MessageDigest messageDigest = null;
   private String provider;
   private String algorithmName;

   public DigestAlgorithm(String algorithm, String provider) throws ProtocolException
   {
      this.provider = provider;
      this.digestLength = CryptoFactory.digestBits(algorithm);
      algorithmName = algorithm.toUpperCase();
      reset();
   }

   @Override
   public void reset() throws ProtocolException
   {
      try
      {
         // A null provider uses the default provider lookup; any lookup failure is rethrown as
         // ProtocolException carrying only the message.
         if (null == provider)
            messageDigest = MessageDigest.getInstance(algorithmName);
         else
            messageDigest = MessageDigest.getInstance(algorithmName, provider);
      }
      catch (Exception x)
      {
         throw new ProtocolException(x.getMessage());
      }
   }

   @Override
   protected void update(byte[] input, int offset, int length) throws ProtocolException
   {
      try
      {
         messageDigest.update(input, offset, length);
      }
      catch (Exception x)
      {
         throw new ProtocolException(x.getMessage());
      }
   }

   @Override
   protected byte[] finish() throws ProtocolException
   {
      // MessageDigest.digest also resets the underlying JCA object.
      return messageDigest.digest();
   }
}
