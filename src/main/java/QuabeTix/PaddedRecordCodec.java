/*
 * Parses an element with expected tag 4 by marking it complete and skipping its contentLength
 * bytes unread.
 */
package QuabeTix;

class PaddedRecordCodec extends AsnObject
{
   public PaddedRecordCodec()
   {
      expectedTag = 4;
   }

   @Override
   protected int parseContents(byte[] data, int dataOffset)
   {
      complete = true;
      return dataOffset + contentLength;
   }

}
