/*
 * Getters forward to the wrapped EmailAddress, and setters forward and turn a ProtocolException
 * into a TelteTixException. The package-private constructor and getRecipient let
 * MessageRecipientList convert between the wrapper and the engine object, and clone wraps a cloned
 * EmailAddress so the copy does not share the original.
 */
package teltetix;

import QuabeTix.EmailAddress;

public class MessageRecipient implements Cloneable {
  private EmailAddress recipient = null;

  public MessageRecipient() {
    
    recipient = new EmailAddress();
  }

  MessageRecipient(EmailAddress a) {
    
    recipient = a;
  }

  /**
   * The address string is handed to EmailAddress as is; the recipient type is left to
   * EmailAddress.
   */
  public MessageRecipient(String address) {
    
    recipient = new EmailAddress(address);
  }

  public MessageRecipient(String address, int recipientType) {
    
    // recipientType is meant to be one of the rt constants below.
    recipient = new EmailAddress(address, recipientType);
  }

  /**
   * Used by MessageRecipientList.unwrap; returns the same EmailAddress, not a copy.
   */
  EmailAddress getRecipient() {
    return recipient;
  }


  public String getAddress() {
    return recipient.getAddress();
  }

  public void setAddress(String newVal) throws TelteTixException {
    try { recipient.setAddress(newVal); }
    catch (QuabeTix.ProtocolException e) { throw new TelteTixException(e); }
  }

  public String getName() {
    return recipient.getName();
  }

  public void setName(String newVal) throws TelteTixException {
    try { recipient.setName(newVal); }
    catch (QuabeTix.ProtocolException e) { throw new TelteTixException(e); }
  }

  public String getOptions() {
    return recipient.getOptions();
  }

  public void setOptions(String newVal) throws TelteTixException {
    try { recipient.setOptions(newVal); }
    catch (QuabeTix.ProtocolException e) { throw new TelteTixException(e); }
  }

  public int getRecipientType() {
    // The recipient type uses the rt* values.
    return recipient.getRecipientType();
  }

  public void setRecipientType(int newVal) throws TelteTixException {
    try { recipient.setRecipientType(newVal); }
    catch (QuabeTix.ProtocolException e) { throw new TelteTixException(e); }
  }



  /**
   * Recipient kinds, passed to the two-argument constructor or to setRecipientType: 0 for To, 1
   * for Cc and 2 for BCc.
   */
  public static final int rtTo = 0;
  public static final int rtCc = 1;
  public static final int rtBCc = 2;


  @Override
  public Object clone() throws CloneNotSupportedException {
    // The clone wraps a new EmailAddress from recipient.clone, so setters on the copy leave this
    // recipient untouched.
    return new MessageRecipient((EmailAddress) recipient.clone());
  }

}
