package QuabeTix;

public class EmailAddress extends BaseRecord2 {
   private String name = "";
   private String address = "";
   private String comment = "";
   private int port = 0;

   public EmailAddress(String name, String address, String comment, int port) {
      this.name = name;
      this.address = address;
      this.comment = comment;
      this.port = port;
   }

   public EmailAddress() {
      this("", "", "", 0);
   }

   public EmailAddress(String address) {
      this("", address, "", 0);
   }

   public EmailAddress(String address, int port) {
      this("", address, "", port);
   }

   public String getName() {
      return this.name;
   }

   public String getAddress() {
      return this.address;
   }

   public String getComment() {
      return this.comment;
   }

   public int getPort() {
      return this.port;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setAddress(String address) {
      this.address = address;
   }

   public void setComment(String comment) {
      this.comment = comment;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public String formatAddress() {
      // Uses the quoted display-name form only when a name is set.
      return this.name.length() > 0 ? "\"" + this.name + "\" <" + this.address + ">" : this.address;
   }

   @Override
   public boolean equals(Object other) {
      boolean equal = false;
      if (other instanceof EmailAddress) {
         EmailAddress that = (EmailAddress)other;
         // Name and comment are ignored, and port must match; hashCode follows this
         // equality.
         if (this.address.equals(that.getAddress()) && this.port == that.getPort()) {
            equal = true;
         } else {
            equal = false;
         }
      }

      return equal;
   }

   @Override
   public int hashCode() {
      return 31 * java.util.Objects.hashCode(this.address) + this.port;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
