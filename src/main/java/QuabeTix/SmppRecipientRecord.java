package QuabeTix;

/**
 * One SMPP recipient held by SmppEngine: an address and whether it names a single mobile user
 * (0) or a distribution list on the server (1).
 */
public class SmppRecipientRecord implements Cloneable
{
   private String address = "";
   private int recipientType = 0;

   public SmppRecipientRecord()
   {
   }

   public SmppRecipientRecord(String address)
   {
      setAddress(address);
   }

   public SmppRecipientRecord(String address, int recipientType)
   {
      setAddress(address);
      setRecipientType(recipientType);
   }

   public String getAddress()
   {
      return address;
   }

   public void setAddress(String value) throws ProtocolException
   {
      address = value == null ? "" : value;
   }

   public int getRecipientType()
   {
      return recipientType;
   }

   public void setRecipientType(int value) throws ProtocolException
   {
      if (value != 0 && value != 1)
         throw new ProtocolException(2, "Value out of range.");
      recipientType = value;
   }

   @Override
   public Object clone()
   {
      return new SmppRecipientRecord(address, recipientType);
   }
}
