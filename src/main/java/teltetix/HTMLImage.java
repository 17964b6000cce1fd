/*
 * Holds one ByteData handle and exposes its fields under image names: file is the handle's name,
 * id its value and image type its description. Each setter forwards to the handle and rethrows a
 * ProtocolException as TelteTixException, and clone wraps a clone of the handle.
 */
package teltetix;

import QuabeTix.ByteData;
import QuabeTix.ProtocolException;

public class HTMLImage implements Cloneable {

  private ByteData imageHandle = null;

  public HTMLImage(){
    imageHandle = new ByteData();
  }

  /**
   * Keeps the given handle itself, so edits made here and by whoever passed it reach the same
   * ByteData.
   */
  HTMLImage(ByteData image_handle){
    imageHandle = image_handle;
  }

  public HTMLImage(String id){
    imageHandle = new ByteData(id);
  }

  ByteData getImageHandle(){
    return imageHandle;
  }

  public byte[] getData(){
    return imageHandle.getData();
  }

  public void setData(byte[] newData) throws TelteTixException {
    // A copy of the array is stored, so later changes to the caller's array do not reach the
    // handle; null is passed on as null.
    try {imageHandle.setData(newData==null?null:newData.clone());}
    catch (ProtocolException ex) {throw new TelteTixException(ex);}
  }

  public void setData(byte[] newData, int maxBuffers, int maxMemory) throws TelteTixException {
    // Unlike the one-argument form, the caller's array is passed on uncopied, together with the
    // two limits.
    try {imageHandle.setDataRange(newData, maxBuffers, maxMemory);}
    catch (ProtocolException ex) {throw new TelteTixException(ex);}
  }

  public void setData(String newData) throws TelteTixException {
    // getBytes uses the platform default charset, and a null string throws NullPointerException
    // before the handle is reached.
    try {imageHandle.setData(newData.getBytes());}
    catch (ProtocolException ex) {throw new TelteTixException(ex);}
  }

  public String getFile(){
    return imageHandle.getName();
  }

  public void setFile(String newFile) throws TelteTixException {
    try {imageHandle.setName(newFile);}
    catch (ProtocolException ex) {throw new TelteTixException(ex);}
  }

  public String getId(){
    return imageHandle.getValue();
  }

  public void setId(String newId) throws TelteTixException {
    try {imageHandle.setValue(newId);}
    catch (ProtocolException ex) {throw new TelteTixException(ex);}
  }

  public String getImageType(){
    return imageHandle.getDescription();
  }

  public void setImageType(String newImageType) throws TelteTixException {
    try {imageHandle.setDescription(newImageType);}
    catch (ProtocolException ex) {throw new TelteTixException(ex);}
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return new HTMLImage((ByteData) imageHandle.clone());
  }

}
