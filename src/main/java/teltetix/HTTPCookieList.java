/*
 * Exposes a list of Cookie handles as HTTPCookie wrappers, converting through wrap and unwrap for
 * the inherited NativeList. Bulk additions store clones of the given cookies, and clone builds a
 * new list over cloned Cookie handles, keeping the read-only flag.
 */
package teltetix;

import QuabeTix.Cookie;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class HTTPCookieList extends NativeList<HTTPCookie, Cookie> implements Cloneable {

  HTTPCookieList(List delegate, boolean readOnly){
    super(delegate, readOnly);
  }

  @Override
  protected HTTPCookie wrap(Cookie native_object){
    return new HTTPCookie(native_object);
  }

  @Override
  protected Cookie unwrap(HTTPCookie wrapper_object){
    return wrapper_object.getCookieHandle();
  }

  public HTTPCookie item(int index) { return get(index); }

  @Override
  public boolean addAll(Collection<? extends HTTPCookie> c){
    return addAll(size(), c);
  }

  @Override
  public boolean addAll(int index, Collection<? extends HTTPCookie> c){
    // A read-only list rejects the whole call before any element is looked at, so nothing is
    // partly added.
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean result = false;
    Iterator i = c.iterator();
    if (i.hasNext()) result = true;
    while(i.hasNext()){
      // Items go in at index, index + 1 and onward; three cookies added at index 0 go to 0, 1 and
      // 2. A failed clone falls back to the item itself.
      HTTPCookie item = (HTTPCookie) i.next();
    /* Use regular clone */
      try {add(index++, (HTTPCookie) item.clone());}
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
      new_delegate.add(unwrap(get(i++)).clone());
    }
    return new HTTPCookieList(new_delegate, readOnly);
  }

}
