/*
 * Holds XMLDeclaration wrappers over a backing list of core XmlOptions objects, with wrap and
 * unwrap converting between the two forms. Items added through addAll are inserted as clones where
 * cloning succeeds. clone copies each core object into a new list that keeps this list's read-only
 * flag.
 */
package teltetix;

import QuabeTix.NativeList;
import QuabeTix.XmlOptions;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class XMLDeclarationList 
extends NativeList<XMLDeclaration, XmlOptions> 
implements Cloneable {
  
  XMLDeclarationList(List list, boolean readOnly) {
    super(list, readOnly);
  }
  
  @Override
  protected XMLDeclaration wrap(XmlOptions object) {
    return new XMLDeclaration(object);
  }
  
  @Override
  protected XmlOptions unwrap(XMLDeclaration object) {
    return object.getInner();
  }
  
  @SuppressWarnings("unchecked")
  public XMLDeclaration item(int index) {
    return super.get(index);
  }
  
  public boolean addAll(Collection<? extends XMLDeclaration> c) {
    return addAll(size(), c);
  }

  /**
   * Places the items one after another from index: index 0 with three items fills positions 0, 1
   * and 2 and shifts existing elements to follow them.
   */
  public boolean addAll(int index, Collection<? extends XMLDeclaration> c) {
    // A read-only list throws before any element is inserted, leaving it unchanged.
    if (readOnly) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    
    boolean changed = false;
    int i = index;
    Iterator<? extends XMLDeclaration> it = c.iterator();
    
    // The return value depends only on whether the collection has any item, not on what the
    // inserts did.
    if (it.hasNext()) {
      changed = true;
    }
    
    while (it.hasNext()) {
      XMLDeclaration item = it.next();
      try {
        this.add(i++, (XMLDeclaration) item.clone());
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
   * Clones the core objects into a Vector, so the new list and this one share no declaration.
   */
  public Object clone() throws CloneNotSupportedException {
    Vector<XmlOptions> cloned = new Vector<XmlOptions>();
    for (int i = 0; i < super.size(); i++) {
      cloned.add((XmlOptions) unwrap(super.get(i)).clone());
    }
    return new XMLDeclarationList(cloned, readOnly);
  }
  
}
