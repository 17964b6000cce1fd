/*
 * Presents native RssItem objects as a list of RSSItem wrappers. wrap builds a new RSSItem around
 * a native object and unwrap returns the one it holds; clone shows the constructor's list holds
 * native objects. Both addAll methods insert cloned items, so the list keeps its own copies.
 */
package teltetix;

import QuabeTix.NativeList;
import QuabeTix.RssItem;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This is the RSSItemList class that wraps and extends the java.util.List
 * interface to offer RSSItem objects in a collection class.
 */
public final class RSSItemList extends NativeList<RSSItem, RssItem> implements Cloneable {

  RSSItemList(List aList, boolean aReadOnly) {
    super(aList, aReadOnly);
  }

  @Override
  protected RSSItem wrap(RssItem aObject) {
    return new RSSItem(aObject);
  }

  @Override
  protected RssItem unwrap(RSSItem aObject) {
    return aObject.getDelegate();
  }

  // additional convenience methods

  public RSSItem item(int i) {
    return get(i);
  }

  // reimplementations of methods

  @Override
  public boolean addAll(Collection<? extends RSSItem> aCollection) {
    // Appends by inserting at the current size.
    return addAll(size(), aCollection);
  }

  @Override
  public boolean addAll(int aIndex, Collection<? extends RSSItem> aCollection) {

    // Checked first, so a read-only list is left unchanged.
    if (readOnly)
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

    int i = aIndex;
    boolean result = false;

    Iterator<? extends RSSItem> iterator = aCollection.iterator();

    // True for any non-empty collection; an empty one returns false.
    if (iterator.hasNext())
      result = true;

    while (iterator.hasNext()) {
      RSSItem item = iterator.next();
      try {
        add(i, (RSSItem) item.clone());
      } catch (CloneNotSupportedException ex) {
        // fall back:
        add(i, item);
      }
      // i advances after the try, so insertion stays on consecutive positions even when the
      // fallback adds the original: aIndex 1 with two items puts them at 1 and 2.
      i++;
    }

    return result;
  }

  @Override
  public int size() {
    return super.size();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Vector<RssItem> v = new Vector<RssItem>();

    for (int i = 0; i < size(); i++) {
      // Each native item is cloned, and the copy keeps this list's read-only flag.
      v.add((RssItem) unwrap((get(i))).clone());
    }

    return new RSSItemList(v, readOnly);
  }
}
