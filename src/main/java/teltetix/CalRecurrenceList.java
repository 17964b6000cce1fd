package teltetix;

import QuabeTix.NativeList;
import QuabeTix.StringFieldGroup;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A list view over StringFieldGroup cores that hands out CalRecurrence wrappers built by wrap and
 * stores cores taken by unwrap.
 */
public final class CalRecurrenceList extends NativeList<CalRecurrence, StringFieldGroup> implements Cloneable {

  /* Construct an CalRecurrenceList object.
   * The list is passed to the super-class. */
  CalRecurrenceList(List htrcoll_, boolean isReadOnly) {
    super(htrcoll_, isReadOnly);
  }

  /* Return a CalRecurrence object from a StringFieldGroup object */
  @Override
  protected CalRecurrence wrap(StringFieldGroup val) {
    return new CalRecurrence(val);
  }

  /* Return a StringFieldGroup object from a CalRecurrence object */
  @Override
  protected StringFieldGroup unwrap(CalRecurrence val) {
    return val.getCore();
  }

  /* item() is a synonym for get() */
  public CalRecurrence item(int idx) {
    return super.get(idx);
  }

  /**
   * Appends by inserting at the current end.
   */
  public boolean addAll(Collection<? extends CalRecurrence> arg0) {
    return addAll(size(), arg0);
  }

  public boolean addAll(int index, Collection<? extends CalRecurrence> arg1) {
    // A read-only list rejects bulk adds before the iterator is touched.
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

    boolean result = false;
    Iterator<? extends CalRecurrence> iter = arg1.iterator();
    // The result is true only when the collection had at least one element.
    if (iter.hasNext()) result = true;
    while (iter.hasNext()) {
      CalRecurrence item = iter.next();
      try {
        add(index++, (CalRecurrence) item.clone());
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
    Vector<StringFieldGroup> v = new Vector<StringFieldGroup>();
    for (int i=0; i<size(); i++) {
      v.add((StringFieldGroup) (unwrap(get(i)).clone()));
    }
    return new CalRecurrenceList(v, readOnly);
  }

}
