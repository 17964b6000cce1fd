package QuabeTix;

/**
 * Class that manages the storage of interned strings.
 * A previously interned value is returned instead of a new string
 * when the text matches.
 */
class StringInterner {

   class Entry {
      public String text;
      public int hash;
      public Entry next;

      public Entry(String text, int hash, Entry next) {
         this.text = text;
         this.hash = hash;
         this.next = next;
      }
   }

   private Entry[] table;
   private int size;
   private int mask = 31;
   private int seed;

   /**
    * Creates an empty interner.
    */
   public StringInterner() {
      table = new Entry[mask + 1];
      // A time-based seed makes bucket placement differ from run to run.
      seed = (int) NetworkUtils.nowMillis();
   }

   /**
    * Stores a string.
    *
    * @param text   the text to intern
    * @param offset the start offset
    * @param limit  one past the end offset
    * @return the interned value
    */
   public String intern(StringBuilder text, int offset, int limit) {
      int length = limit - offset;
      if (length <= 0)
         return "";

      // Mixes the seed, the length and every character; the final shifts spread high bits into the
      // low bits used by mask.
      int h = (seed + length) + (text.charAt(offset) ^ ((seed + length) << 7));
      for (int i = offset + 1; i < limit; i++)
         h = h + (text.charAt(i) ^ (h << 7));
      h -= (h >> 17);
      h -= (h >> 11);
      h -= (h >> 5);

      for (Entry e = table[h & mask]; e != null; e = e.next) {
         // Compares the stored hash first to skip most full comparisons.
         if (e.hash == h && matches(e.text, text, offset, limit))
            return e.text;
      }
      return insertEntry(text.substring(offset, limit), h);
   }

   /**
    * Inserts a new entry into the interned strings.
    *
    * @param text the text to intern
    * @param hash the hash code of the string
    * @return the interned value
    */
   private String insertEntry(String text, int hash) {
      int bucket = hash & mask;
      Entry e = new Entry(text, hash, table[bucket]);
      table[bucket] = e;
      // Resize happens when size reaches mask + 1; for example, the 32nd entry grows the table
      // from 32 to 64 buckets.
      if (size++ == mask)
         resize();
      return text;
   }

   /**
    * Doubles the size of the table and rehashes all existing entries.
    */
   private void resize() {
      // The mask stays 2^k - 1, so hash & mask is a valid bucket index.
      int newMask = (mask << 1) + 1;
      Entry[] newTable = new Entry[newMask + 1];
      Entry[] old = table;
      for (int i = 0; i < old.length; i++) {
         for (Entry e = old[i], next; e != null; e = next) {
            int bucket = e.hash & newMask;
            next = e.next;
            e.next = newTable[bucket];
            newTable[bucket] = e;
         }
      }
      table = newTable;
      mask = newMask;
   }

   /**
    * Tells whether the given string matches a string builder exactly.
    *
    * @param existing the existing string
    * @param text     the input text
    * @param offset   the offset of the input text
    * @param limit    one past the end offset of the input text
    * @return true if the values match, otherwise false
    */
   public static boolean matches(String existing, StringBuilder text, int offset, int limit) {
      int length = limit - offset;
      // Checks the length first so the character loop stays within the existing string.
      if (length != existing.length())
         return false;

      for (int i = 0; i < length; i++) {
         if (existing.charAt(i) != text.charAt(offset + i))
            return false;
      }

      return true;
   }

}
