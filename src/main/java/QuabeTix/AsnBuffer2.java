/*
 * Implements MemoryAccessor by forwarding its memory copy and long read directly to StringUtil
 * with the same arguments.
 */
package QuabeTix;

class AsnBuffer2 extends MemoryAccessor
{
   @Override
   public void copyToMemory(long address, byte[] data, int offset, int length)
   {
      StringUtil.copyMemory(address, data, offset, length);
   }

   @Override
   public long readLong(byte[] src, int offset, int length)
   {
      return StringUtil.readLongValue(src, offset, length);
   }
}
