/*
 * Adapts a list of HeaderField handles to Header wrappers through wrap and unwrap for the
 * inherited NativeList. Adding a collection inserts cloned headers, and clone returns a new list
 * over cloned HeaderField handles with the same read-only flag.
 */
package teltetix;

import QuabeTix.HeaderField;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class HeaderList extends NativeList<Header, HeaderField> implements Cloneable {

  HeaderList(List delegate, boolean readOnly){
    super(delegate, readOnly);
  }

  @Override
  protected Header wrap(HeaderField native_object){
    return new Header(native_object);
  }

  @Override
  protected HeaderField unwrap(Header wrapper_object){
    return wrapper_object.getHeaderHandle();
  }

  public Header item(int index) { return get(index); }

  @Override
  public boolean addAll(Collection<? extends Header> c){
    return addAll(size(), c);
  }

  @Override
  public boolean addAll(int index, Collection<? extends Header> c){
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean result = false;
    Iterator i = c.iterator();
    // True is returned for a non-empty c and false for an empty one, in which case the loop body
    // never runs and the list is unchanged.
    if (i.hasNext()) result = true;
    while(i.hasNext()){
      // index advances after each insert so the headers keep c's order; if a clone throws, the
      // header itself is inserted instead.
      Header item = (Header) i.next();
    /* Use regular clone */
      try {add(index++, (Header) item.clone());}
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
    // The copy is built from cloned handles, so it holds none of the HeaderField objects in this
    // list.
    Vector new_delegate = new Vector();
    int i=0;
    while (i < size()){
      new_delegate.add(unwrap(get(i++)).clone());
    }
    return new HeaderList(new_delegate, readOnly);
  }

}
