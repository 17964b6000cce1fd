package teltetix;

import QuabeTix.NativeList;
import QuabeTix.VTimeZone;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A list view over VTimeZone cores that hands out CalTimezone wrappers built by wrap and stores
 * cores taken by unwrap.
 */
public final class CalTimezoneList extends NativeList<CalTimezone, VTimeZone> implements Cloneable {

  /* Construct an CalTimezoneList object.
   * The list is passed to the super-class. */
  CalTimezoneList(List htrcoll_, boolean isReadOnly) {
    super(htrcoll_, isReadOnly);
  }

  /* Return a CalTimezone object from a VTimeZone object */
  @Override
  protected CalTimezone wrap(VTimeZone val) {
    return new CalTimezone(val);
  }

  /* Return a VTimeZone object from a CalTimezone object */
  @Override
  protected VTimeZone unwrap(CalTimezone val) {
    return val.getCore();
  }

  /* item() is a synonym for get() */
  public CalTimezone item(int idx) {
    return super.get(idx);
  }

  /**
   * Appends by inserting at the current end.
   */
  public boolean addAll(Collection<? extends CalTimezone> arg0) {
    return addAll(size(), arg0);
  }

  public boolean addAll(int index, Collection<? extends CalTimezone> arg1) {
    // A read-only list rejects bulk adds before the iterator is touched.
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

    boolean result = false;
    Iterator<? extends CalTimezone> iter = arg1.iterator();
    // The result is true only when the collection had at least one element.
    if (iter.hasNext()) result = true;
    while (iter.hasNext()) {
      CalTimezone item = iter.next();
      try {
        add(index++, (CalTimezone) item.clone());
      }
      catch (CloneNotSupportedException cnse) {
        add(index++, item);
      }
    }
    return result;
  }

  /* Return the number of objects currently in the list */
  public int size() {
    return super.size();
  }

  /* Clone the list and its members */
  public Object clone() throws CloneNotSupportedException {
    Vector<VTimeZone> v = new Vector<VTimeZone>();
    for (int i=0; i<size(); i++) {
      v.add((VTimeZone) (unwrap(get(i)).clone()));
    }
    return new CalTimezoneList(v, readOnly);
  }

}
