package QuabeTix;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed hash (HMAC) backed by javax.crypto.Mac; the name is given as "hmacsha256" and so on, and
 * the key is the data set with setData.
 */
class KeyedHashAlgorithm extends BinaryValue
{
   private Mac mac = null;
   private String algorithmName;

   public KeyedHashAlgorithm(String algorithm) throws ProtocolException
   {
      String name = algorithm.toLowerCase();
      // "hmacsha256" becomes the JCA name "HmacSHA256".
      algorithmName = "Hmac" + name.substring(4).toUpperCase();
      try
      {
         mac = Mac.getInstance(algorithmName);
      }
      catch (Exception x)
      {
         throw new ProtocolException(x.getMessage());
      }
      this.digestLength = mac.getMacLength() * 8;
   }

   @Override
   public void reset() throws ProtocolException
   {
      try
      {
         mac.init(new SecretKeySpec(data.length == 0 ? new byte[1] : data, algorithmName));
      }
      catch (Exception x)
      {
         throw new ProtocolException(x.getMessage());
      }
   }

   @Override
   public void setData(byte[] data) throws ProtocolException
   {
      super.setData(data);
      reset();
   }

   @Override
   protected void update(byte[] input, int offset, int length) throws ProtocolException
   {
      mac.update(input, offset, length);
   }

   @Override
   protected byte[] finish() throws ProtocolException
   {
      return mac.doFinal();
   }
}
