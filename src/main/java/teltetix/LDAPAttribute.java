/*
 * Exposes a native LdapAttribute as a public type: the native name is the attribute type,
 * alongside a modification operation and an encoded byte value. Each setter turns a
 * ProtocolException into the checked wrapper exception. Each instance holds one native attribute,
 * and LDAPAttributeList reaches it through getNativeAttribute to store and clone native objects.
 */
package teltetix;

import QuabeTix.LdapAttribute;
import QuabeTix.ProtocolException;

public class LDAPAttribute implements Cloneable {
  public static final int amoAdd = 0;

  public static final int amoDelete = 1;

  public static final int amoReplace = 2;


  private LdapAttribute nativeAttribute = null;

  public LDAPAttribute() {
    nativeAttribute = new LdapAttribute();
  }

  /**
   * Shares the given native attribute rather than copying it, so setters on this wrapper change
   * that same object.
   */
  LDAPAttribute(LdapAttribute attr) {
    nativeAttribute = attr;
  }

  public LDAPAttribute(String attributeType) {
    nativeAttribute = new LdapAttribute(attributeType);
  }

  public LDAPAttribute(String attributeType, String value) {
    nativeAttribute = new LdapAttribute(attributeType, value);
  }

  public LDAPAttribute(String attributeType, String value, int modOp) {
    nativeAttribute = new LdapAttribute(attributeType, value, modOp);
  }

  LdapAttribute getNativeAttribute() { return nativeAttribute; }


  public String getAttributeType() { return nativeAttribute.getName(); }
  public void setAttributeType(String val) throws TelteTixException{
    try {
      nativeAttribute.setName(val);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public int getModOp() { return nativeAttribute.getModOp(); }
  public void setModOp(int val) throws TelteTixException{
    try {
      nativeAttribute.setModOp(val);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * setValue(byte[]) stores a clone, so later edits to the caller's array do not reach the
   * attribute; a null array passes through as null.
   */
  public byte[] getValue() { return nativeAttribute.getEncodedValue(); }
  public void setValue(byte[] val) throws TelteTixException{
    try {
      nativeAttribute.setEncodedValue((val == null ? null : val.clone()));
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The caller's array, offset and count go to setValueRange without being cloned here.
   */
  public void setValue(byte[] value, int offset, int count) throws TelteTixException {
    try {
      nativeAttribute.setValueRange(value, offset, count);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Encodes with String.getBytes(), the platform default charset; a null string throws
   * NullPointerException before the native call.
   */
  public void setValue(String val) throws TelteTixException{
    try {
      nativeAttribute.setEncodedValue(val.getBytes());
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The new wrapper holds whatever the native clone returns, not this wrapper's native object.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return new LDAPAttribute((LdapAttribute)nativeAttribute.clone());
  }
}
