package QuabeTix;

/**
 * One registration field of an XMPP account (XEP-0077): its name, such as "username" or "email",
 * and its value.
 */
public class UserInfo extends BaseRecord2
{
   private String field = "";
   private String value = "";

   public UserInfo()
   {
   }

   public UserInfo(String field, String value)
   {
      setField(field);
      setValue(value);
   }

   public String getField()
   {
      return field;
   }

   public void setField(String field) throws ProtocolException
   {
      this.field = field == null ? "" : field;
   }

   public String getValue()
   {
      return value;
   }

   public void setValue(String value) throws ProtocolException
   {
      this.value = value == null ? "" : value;
   }
}
