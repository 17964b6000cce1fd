package teltetix;

import QuabeTix.EventInfo;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A list view over EventInfo cores that hands out CalReportFilter wrappers built by wrap and
 * stores cores taken by unwrap.
 */
public final class CalReportFilterList extends NativeList<CalReportFilter, EventInfo> implements Cloneable {

  /* Construct an CalReportFilterList object.
   * The list is passed to the super-class. */
  CalReportFilterList(List htrcoll_, boolean isReadOnly) {
    super(htrcoll_, isReadOnly);
  }

  /* Return a CalReportFilter object from a EventInfo object */
  @Override
  protected CalReportFilter wrap(EventInfo val) {
    return new CalReportFilter(val);
  }

  /* Return a EventInfo object from a CalReportFilter object */
  @Override
  protected EventInfo unwrap(CalReportFilter val) {
    return val.getCore();
  }

  /* item() is a synonym for get() */
  public CalReportFilter item(int idx) {
    return super.get(idx);
  }

  /**
   * Appends by inserting at the current end.
   */
  public boolean addAll(Collection<? extends CalReportFilter> arg0) {
    return addAll(size(), arg0);
  }

  public boolean addAll(int index, Collection<? extends CalReportFilter> arg1) {
    // A read-only list rejects bulk adds before the iterator is touched.
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

    boolean result = false;
    Iterator<? extends CalReportFilter> iter = arg1.iterator();
    // The result is true only when the collection had at least one element.
    if (iter.hasNext()) result = true;
    while (iter.hasNext()) {
      CalReportFilter item = iter.next();
      try {
        add(index++, (CalReportFilter) item.clone());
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
    Vector<EventInfo> v = new Vector<EventInfo>();
    for (int i=0; i<size(); i++) {
      v.add((EventInfo) (unwrap(get(i)).clone()));
    }
    return new CalReportFilterList(v, readOnly);
  }

}
