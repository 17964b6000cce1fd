/*
 * List of LDAPAttribute wrappers stored as native LdapAttribute objects: wrap builds a fresh
 * wrapper around a stored native attribute, and unwrap takes the native object out of a wrapper.
 * Bulk adds insert clones of the given attributes. clone builds a new Vector of native clones and
 * keeps the read-only flag.
 */
package teltetix;

import QuabeTix.LdapAttribute;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class LDAPAttributeList extends NativeList<LDAPAttribute, LdapAttribute> implements Cloneable {
  LDAPAttributeList(List<LdapAttribute> l, boolean readOnly) {
    super(l, readOnly);
  }

  @Override
  protected LDAPAttribute wrap(LdapAttribute l) {
    return new LDAPAttribute(l);
  }

  @Override
  protected LdapAttribute unwrap(LDAPAttribute t) {
    return t.getNativeAttribute();
  }

  public LDAPAttribute item(int index) {
    return get(index);
  }

  /**
   * Appending is an insert at size(), so it follows the read-only and cloning rules below.
   */
  @Override
  public boolean addAll(Collection<? extends LDAPAttribute> c) {
    return addAll(size(), c);
  }

  /**
   * Rejects any change on a read-only list. Otherwise it inserts a clone of each element at
   * consecutive positions from index, keeping the collection's order, and inserts the element
   * itself if cloning throws. It returns true for any non-empty collection; adding x and y at
   * index 1 of [a, b] gives [a, x', y', b].
   */
  @Override
  public boolean addAll(int index, Collection<? extends LDAPAttribute> c) {
    if (this.readOnly) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }

    boolean modified = false;
    Iterator<? extends LDAPAttribute> e = c.iterator();
    if (e.hasNext()) {
      modified = true;
    }
    while (e.hasNext()) {
      LDAPAttribute item = e.next();
      try {
        add(index++, (LDAPAttribute) item.clone());
      } catch (CloneNotSupportedException ex) {
        add(index++, item);
      }
    }
    return modified;
  }

  @Override
  public int size() {
    return super.size();
  }

  /** Creates and returns an independent copy of this LDAPAttributeList. */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Each element's native attribute is cloned into the new Vector, so the copy holds those
    // clones rather than this list's native objects.
    List<LdapAttribute> l = new Vector<LdapAttribute>();
    for (int i = 0; i < size(); ++i) {
      l.add((LdapAttribute) unwrap(get(i)).clone());
    }
    return new LDAPAttributeList(l, this.readOnly);
  }
}
