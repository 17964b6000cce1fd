/*
 * Wraps one HeaderField handle as a header with a field name and value; setters forward to the
 * handle and turn a ProtocolException into TelteTixException, and clone copies the handle.
 */
package teltetix;

import QuabeTix.HeaderField;
import QuabeTix.ProtocolException;

public class Header implements Cloneable {

  private HeaderField headerHandle = null;

  public Header(){
    headerHandle = new HeaderField();
  }

  /**
   * Keeps the passed handle itself, so changes made here reach every holder of that handle.
   */
  Header(HeaderField header_handle){
    headerHandle = header_handle;
  }

  public Header(String field, String value){
    headerHandle = new HeaderField(field, value);
  }

  HeaderField getHeaderHandle(){
    return headerHandle;
  }

  public String getField(){
    // The field is stored as the handle's name, while the value keeps its own name.
    return headerHandle.getName();
  }

  public void setField(String newField) throws TelteTixException {
    try {headerHandle.setName(newField);}
    catch (ProtocolException ex) {throw new TelteTixException(ex);}
  }

  public String getValue(){
    return headerHandle.getValue();
  }

  public void setValue(String newValue) throws TelteTixException {
    try {headerHandle.setValue(newValue);}
    catch (ProtocolException ex) {throw new TelteTixException(ex);}
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return new Header((HeaderField) headerHandle.clone());
  }

}
