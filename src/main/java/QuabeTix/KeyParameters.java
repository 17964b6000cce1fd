/*
 * Record of a key's name, label, type, raw data, timestamps, attributes, extensions, version and
 * public and private parts.
 */
package QuabeTix;

import java.util.Vector;

class KeyParameters extends BaseRecord2
{
   public String name;
   public String label;
   public int type;
   public byte[] keyData;
   public long createdAt;
   public long modifiedAt;
   public long accessedAt;
   public long expiresAt;
   public Vector attributes;
   public Vector extensions;
   public boolean critical;

   public int version;
   public byte[] publicData;
   public byte[] privateData;

   /**
    * Every reference field starts non-null (empty strings, EMPTY_BYTES arrays, fresh empty
    * vectors), so callers can read them without null checks; timestamps, type and version start at
    * zero.
    */
   public KeyParameters()
   {
      name = "";
      label = "";
      type = 0;
      keyData = EMPTY_BYTES;
      createdAt = 0L;
      modifiedAt = 0L;
      accessedAt = 0L;
      expiresAt = 0L;
      attributes = new Vector();
      extensions = new Vector();
      critical = false;

      version = 0;
      publicData = EMPTY_BYTES;
      privateData = EMPTY_BYTES;
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      return super.clone();
   }
}
