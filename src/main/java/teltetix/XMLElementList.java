package teltetix;

import QuabeTix.NativeList;
import QuabeTix.XmlNode;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Holds XMLElement wrappers over a backing list of core XmlNode objects, with wrap and unwrap
 * converting between them. Items added through addAll are inserted as clones where cloning
 * succeeds. clone copies each node into a new list that keeps the read-only flag.
 */
public final class XMLElementList 
extends NativeList<XMLElement, XmlNode> 
implements Cloneable {
  
  XMLElementList(List list, boolean readOnly) {
    super(list, readOnly);
  }
  
  @Override
  protected XMLElement wrap(XmlNode object) {
    return new XMLElement(object);
  }
  
  @Override
  protected XmlNode unwrap(XMLElement object) {
    return object.getInner();
  }
  
  @SuppressWarnings("unchecked")
  public XMLElement item(int index) {
    return super.get(index);
  }
  
  public boolean addAll(Collection<? extends XMLElement> c) {
    return addAll(size(), c);
  }

  /**
   * Inserts the items in order from index, so index 1 with two items puts them at positions 1 and
   * 2.
   */
  public boolean addAll(int index, Collection<? extends XMLElement> c) {
    // A read-only list rejects the call before any element is inserted.
    if (readOnly) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    
    boolean changed = false;
    int i = index;
    Iterator<? extends XMLElement> it = c.iterator();
    
    // changed is true whenever the collection is non-empty, whatever the inserts do.
    if (it.hasNext()) {
      changed = true;
    }
    
    while (it.hasNext()) {
      XMLElement item = it.next();
      try {
        this.add(i++, (XMLElement) item.clone());
      } catch (CloneNotSupportedException ex) {
        // The element itself is added when it cannot be cloned.
        this.add(i++, item);
      }
    }
    
    return changed;
  }

  public int size() {
    return super.size();
  }
  
  /**
   * Each node is cloned into a Vector, so the copy holds none of this list's nodes.
   */
  public Object clone() throws CloneNotSupportedException {
    Vector<XmlNode> cloned = new Vector<XmlNode>();
    for (int i = 0; i < super.size(); i++) {
      cloned.add((XmlNode) unwrap(super.get(i)).clone());
    }
    return new XMLElementList(cloned, readOnly);
  }
  
}
