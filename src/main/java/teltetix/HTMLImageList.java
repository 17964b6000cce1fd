/*
 * Presents a list of ByteData handles as HTMLImage wrappers, converting elements through wrap and
 * unwrap for the inherited NativeList. Images added in bulk are cloned first, and clone copies
 * each native handle into a fresh Vector behind a new list.
 */
package teltetix;

import QuabeTix.ByteData;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class HTMLImageList extends NativeList<HTMLImage, ByteData> implements Cloneable {

  HTMLImageList(List delegate, boolean readOnly){
    super(delegate, readOnly);
  }

  @Override
  protected HTMLImage wrap(ByteData native_object){
    return new HTMLImage(native_object);
  }

  @Override
  protected ByteData unwrap(HTMLImage wrapper_object){
    return wrapper_object.getImageHandle();
  }

  public HTMLImage item(int index) { return get(index); }

  @Override
  public boolean addAll(Collection<? extends HTMLImage> c){
    return addAll(size(), c);
  }

  @Override
  public boolean addAll(int index, Collection<? extends HTMLImage> c){
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean result = false;
    Iterator i = c.iterator();
    // The result is true exactly when c has at least one element, because every element is then
    // inserted.
    if (i.hasNext()) result = true;
    while(i.hasNext()){
      // An image whose clone throws CloneNotSupportedException is added itself and so stays shared
      // with the caller's collection.
      HTMLImage item = (HTMLImage) i.next();
    /* Use regular clone */
      try {add(index++, (HTMLImage) item.clone());}
      /* Add object directly */
      catch (CloneNotSupportedException ex) {add(index++, item);}
    }
    return(result);
  }

  @Override
  public int size(){
    return super.size();
  }

  @Override
  public Object clone() throws CloneNotSupportedException{
    Vector new_delegate = new Vector();
    int i=0;
    while (i < size()){
      // Each element is fetched as a wrapper, unwrapped to its ByteData, and that handle is cloned
      // before going into the new Vector.
      new_delegate.add(unwrap(get(i++)).clone());
    }
    return new HTMLImageList(new_delegate, readOnly);
  }

}
