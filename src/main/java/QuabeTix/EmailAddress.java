/*
 * Holds one email recipient as a mutable record of display name, address, options string and
 * integer recipient type; the shorter constructors fill the rest with empty strings or zero.
 * formatAddress renders it for a header, and equality and hashing use only the address and
 * recipient type.
 */
package QuabeTix;

public class EmailAddress extends BaseRecord2 {
   private String name = "";
   private String address = "";
   private String options = "";
   private int recipientType = 0;

   /**
    * Arguments are stored as given; formatAddress calls name.length(), so name must not be null
    * there.
    */
   public EmailAddress(String name, String address, String options, int recipientType) {
      this.name = name;
      this.address = address;
      this.options = options;
      this.recipientType = recipientType;
   }

   public EmailAddress() {
      this("", "", "", 0);
   }

   public EmailAddress(String address) {
      this("", address, "", 0);
   }

   public EmailAddress(String address, int recipientType) {
      this("", address, "", recipientType);
   }

   public String getName() {
      return this.name;
   }

   public String getAddress() {
      return this.address;
   }

   public String getOptions() {
      return this.options;
   }

   public int getRecipientType() {
      return this.recipientType;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setAddress(String address) {
      this.address = address;
   }

   public void setOptions(String options) {
      this.options = options;
   }

   public void setRecipientType(int recipientType) {
      this.recipientType = recipientType;
   }

   /**
    * A non-empty name N with address A gives "N" <A>, with the name quoted and the address in
    * angle brackets; an empty name gives A alone.
    */
   public String formatAddress() {
      return this.name.length() > 0 ? "\"" + this.name + "\" <" + this.address + ">" : this.address;
   }

   @Override
   public boolean equals(Object other) {
      boolean equal = false;
      if (other instanceof EmailAddress) {
         EmailAddress that = (EmailAddress)other;
         // Name and options are ignored, and recipientType must match; hashCode follows this
         // equality.
         if (this.address.equals(that.getAddress()) && this.recipientType == that.getRecipientType()) {
            equal = true;
         } else {
            equal = false;
         }
      }

      return equal;
   }

   @Override
   public int hashCode() {
      // Objects.hashCode yields 0 for a null address, so this expression itself does not throw on
      // one.
      return 31 * java.util.Objects.hashCode(this.address) + this.recipientType;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
