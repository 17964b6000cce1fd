/*
 * Holds XMLAttribute wrappers over a backing list of core XmlAttribute objects, with wrap and
 * unwrap converting between the two forms for NativeList. Items added through addAll are inserted
 * as clones where cloning succeeds. clone copies every core attribute into a new list that keeps
 * the same read-only flag.
 */
package teltetix;

import QuabeTix.NativeList;
import QuabeTix.XmlAttribute;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class XMLAttributeList 
extends NativeList<XMLAttribute, XmlAttribute> 
implements Cloneable {
  
  XMLAttributeList(List list, boolean readOnly) {
    super(list, readOnly);
  }
  
  @Override
  protected XMLAttribute wrap(XmlAttribute object) {
    return new XMLAttribute(object);
  }
  
  @Override
  protected XmlAttribute unwrap(XMLAttribute object) {
    return object.getInner();
  }
  
  @SuppressWarnings("unchecked")
  public XMLAttribute item(int index) {
    return super.get(index);
  }
  
  public boolean addAll(Collection<? extends XMLAttribute> c) {
    return addAll(size(), c);
  }

  /**
   * Inserts the items at consecutive positions from index on: index 2 with two items puts them at
   * 2 and 3 and shifts later elements right.
   */
  public boolean addAll(int index, Collection<? extends XMLAttribute> c) {
    // readOnly is inherited from NativeList, so a read-only list rejects the call before anything
    // changes.
    if (readOnly) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    
    boolean changed = false;
    int i = index;
    Iterator<? extends XMLAttribute> it = c.iterator();
    
    // The result is fixed before the loop, so it is true for any non-empty collection and false
    // for an empty one.
    if (it.hasNext()) {
      changed = true;
    }
    
    while (it.hasNext()) {
      XMLAttribute item = it.next();
      try {
        this.add(i++, (XMLAttribute) item.clone());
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
   * Each core attribute is cloned into a new Vector, so the returned list holds none of this
   * list's elements.
   */
  public Object clone() throws CloneNotSupportedException {
    Vector<XmlAttribute> cloned = new Vector<XmlAttribute>();
    for (int i = 0; i < super.size(); i++) {
      cloned.add((XmlAttribute) unwrap(super.get(i)).clone());
    }
    return new XMLAttributeList(cloned, readOnly);
  }
  
}
