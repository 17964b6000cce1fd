/*
 * Presents native ProxySettings objects as a list of Proxy wrappers. wrap builds a new Proxy
 * around a native object and unwrap returns the one a Proxy already holds; clone shows that the
 * list handed to the constructor holds the native objects. Both addAll methods insert clones of
 * the given Proxy objects, so the list keeps the caller's own instance only when cloning fails.
 */
package teltetix;

import QuabeTix.NativeList;
import QuabeTix.ProxySettings;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This is the ProxyList class that wraps and extends the java.util.List interface
 * to offer Proxy objects in a collection class.
 */
public final class ProxyList extends NativeList<Proxy, ProxySettings>
    implements Cloneable {

  ProxyList(List aList, boolean aReadOnly) {
    super(aList, aReadOnly);
  }

  @Override
  protected Proxy wrap(ProxySettings aObject) {
    return new Proxy(aObject);
  }

  @Override
  protected ProxySettings unwrap(Proxy aObject) {
    return aObject.getDelegate();
  }

  // additional convenience methods

  public Proxy item(int i) {
    return get(i);
  }


  // reimplementations of methods
  
  @Override
  public boolean addAll(Collection<? extends Proxy> aCollection) {
    return addAll(size(), aCollection);    
  }
  
  @Override
  public boolean addAll(int aIndex, Collection<? extends Proxy> aCollection) {

    // The check comes before any insertion, so a read-only list is left unchanged.
    if (readOnly)
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

    int i = aIndex;
    boolean result = false;
    
    Iterator<? extends Proxy> iterator = aCollection.iterator();

    // The result is true for any non-empty collection; an empty one adds nothing and gives false.
    if (iterator.hasNext())
      result = true;
    
    while (iterator.hasNext()) {
      Proxy item = iterator.next();
      // When clone throws CloneNotSupportedException, the caller's own Proxy is added in place of
      // a copy.
      try {
        add(i++, (Proxy) item.clone());        
      } catch (CloneNotSupportedException ex) {
        // fall back:
        add(i++, item);
      }
    }

    return result;
  }

  @Override
  public int size() {
    return super.size();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Vector<ProxySettings> v = new Vector<ProxySettings>();

    for (int i = 0; i < size(); i++) {
      // The copy holds clones of the native objects, not the same ones, and keeps this list's
      // read-only flag.
      v.add((ProxySettings) unwrap((get(i))).clone());
    }
    
    return new ProxyList(v, readOnly);
  }  
}
