/*
 * Presents native RssChannel objects as a list of RSSChannel wrappers. wrap puts a new RSSChannel
 * around a native object and unwrap returns the one it holds; clone shows the constructor's list
 * holds native objects. Inserted channels are cloned first, so the list keeps its own copies.
 */
package teltetix;

import QuabeTix.NativeList;
import QuabeTix.RssChannel;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This is the RSSChannelList class that wraps and extends the
 * java.util.List interface to offer RSSChannel objects in a collection class.
 */
public final class RSSChannelList extends NativeList<RSSChannel, RssChannel> implements
    Cloneable {

  RSSChannelList(List aList, boolean aReadOnly) {
    super(aList, aReadOnly);
  }

  @Override
  protected RSSChannel wrap(RssChannel aObject) {
    return new RSSChannel(aObject);
  }

  @Override
  protected RssChannel unwrap(RSSChannel aObject) {
    return aObject.getDelegate();
  }

  // additional convenience methods

  public RSSChannel item(int i) {
    return get(i);
  }

  // reimplementations of methods

  @Override
  public boolean addAll(Collection<? extends RSSChannel> aCollection) {
    // Appends by inserting at the current size.
    return addAll(size(), aCollection);
  }

  @Override
  public boolean addAll(int aIndex, Collection<? extends RSSChannel> aCollection) {

    // Checked before any insertion, so a read-only list is never partly changed.
    if (readOnly)
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

    int i = aIndex;
    boolean result = false;

    Iterator<? extends RSSChannel> iterator = aCollection.iterator();

    // True for any non-empty collection; an empty one adds nothing and returns false.
    if (iterator.hasNext())
      result = true;

    while (iterator.hasNext()) {
      RSSChannel item = iterator.next();
      try {
        // If cloning fails, the caller's own RSSChannel is added instead of a copy.
        add(i++, (RSSChannel) item.clone());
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
    Vector<RssChannel> v = new Vector<RssChannel>();

    for (int i = 0; i < size(); i++) {
      // Each native channel is cloned, and the copy keeps this list's read-only flag.
      v.add((RssChannel) unwrap((get(i))).clone());
    }

    return new RSSChannelList(v, readOnly);
  }
}
