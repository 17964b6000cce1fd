package teltetix;

import QuabeTix.MailSettings;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A list view over MailSettings cores that hands out CalLock wrappers built by wrap and stores
 * cores taken by unwrap.
 */
public final class CalLockList extends NativeList<CalLock, MailSettings> implements Cloneable {

  /* Construct an CalLockList object.
   * The list is passed to the super-class. */
  CalLockList(List htrcoll_, boolean isReadOnly) {
    super(htrcoll_, isReadOnly);
  }

  /* Return a CalLock object from a MailSettings object */
  @Override
  protected CalLock wrap(MailSettings val) {
    return new CalLock(val);
  }

  /* Return a MailSettings object from a CalLock object */
  @Override
  protected MailSettings unwrap(CalLock val) {
    return val.getCore();
  }

  /* item() is a synonym for get() */
  public CalLock item(int idx) {
    return super.get(idx);
  }

  /**
   * Appends by inserting at the current end.
   */
  public boolean addAll(Collection<? extends CalLock> arg0) {
    return addAll(size(), arg0);
  }

  public boolean addAll(int index, Collection<? extends CalLock> arg1) {
    // A read-only list rejects bulk adds before the iterator is touched.
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

    boolean result = false;
    Iterator<? extends CalLock> iter = arg1.iterator();
    // The result is true only when the collection had at least one element.
    if (iter.hasNext()) result = true;
    while (iter.hasNext()) {
      CalLock item = iter.next();
      try {
        add(index++, (CalLock) item.clone());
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
    Vector<MailSettings> v = new Vector<MailSettings>();
    for (int i=0; i<size(); i++) {
      v.add((MailSettings) (unwrap(get(i)).clone()));
    }
    return new CalLockList(v, readOnly);
  }

}
