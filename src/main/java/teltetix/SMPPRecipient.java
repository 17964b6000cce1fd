package teltetix;

import QuabeTix.ProtocolException;
import QuabeTix.SmppRecipientRecord;

/**
 * The SMPPRecipient type is used to store information about a recipient.
 */

public class SMPPRecipient implements Cloneable
{
  /** 
* The recipient refers to only a single normal MS user.
*
*/
public static final int smppRecipientTypeNormal = 0;
/** 
* The recipient refers to a list of MS users.
*
*/
public static final int smppRecipientTypeList = 1;
  /**
   * All getters and setters delegate to this record; callers inside this package get it directly
   * from getRecipient, without a copy.
   */
  private SmppRecipientRecord recipient = null;

  /**
   * SMPPRecipient constructor.
  */
  public SMPPRecipient()
  {
    recipient = new SmppRecipientRecord();
  }

  /**
   * Wraps the given record directly, so changes made through this object reach the same record,
   * and the other way round.
   */
  SMPPRecipient(SmppRecipientRecord recipient)
  {
    this.recipient = recipient;
  }

  

  /**
   * SMPPRecipient constructor.
  * @param address Initial value of the Address property.
   */
  public SMPPRecipient(String address)
  {
    this.recipient = new SmppRecipientRecord(address);
  }

  /**
   * SMPPRecipient constructor.
  * @param address Initial value of the Address property.
  * @param recipientType Initial value of the RecipientType property.
   */
  public SMPPRecipient(String address, int recipientType)
  {
    // recipientType is normally smppRecipientTypeNormal (0) or smppRecipientTypeList (1).
    this.recipient = new SmppRecipientRecord(address, recipientType);
  }
  
  

  

  /**
   * Returns the live record, so changes made through it are seen by this object.
   */
  SmppRecipientRecord getRecipient()
  {
    return recipient;
  }

  /**
   * The address of the recipient.
   */

  public String getAddress()
  {
    return recipient.getAddress();
  }

  /**
   * A ProtocolException from the record is wrapped in TelteTixException.
   */
  public void setAddress(String val) throws TelteTixException
  {
    try
    {
      recipient.setAddress(val);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  /**
   * Whether the recipient is a normal recipient, or a distribution list.
   */

  public int getRecipientType()
  {
    return recipient.getRecipientType();
  }

  /**
   * Values other than 0 or 1 are checked by the record, and a rejection is wrapped in
   * TelteTixException.
   */
  public void setRecipientType(int val) throws TelteTixException
  {
    try
    {
      recipient.setRecipientType(val);
    }
    catch (ProtocolException e)
    {
      throw new TelteTixException(e);
    }
  }

  

  /**
   * Wraps a clone of the record instead of sharing it, so changes to the copy don't reach this
   * one.
   */
  public Object clone() throws CloneNotSupportedException
  {
    return new SMPPRecipient((SmppRecipientRecord) recipient.clone());
  }
}
