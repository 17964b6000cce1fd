/*
 * Stores native CalendarAlarm objects and hands them out as CalAlarm wrappers through the wrap and
 * unwrap overrides of NativeList, whose readOnly flag, get and add it relies on. addAll inserts
 * clones of the given alarms, and clone rebuilds the list from cloned native alarms with the same
 * read-only setting.
 */
package teltetix;

import QuabeTix.CalendarAlarm;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CalAlarmList extends NativeList<CalAlarm, CalendarAlarm>
		implements Cloneable {

	CalAlarmList(List list, boolean isReadOnly) {
		super(list, isReadOnly);
	}

	@Override
	protected CalAlarm wrap(CalendarAlarm nativeType) {
		return new CalAlarm(nativeType);
	}

	@Override
	protected CalendarAlarm unwrap(CalAlarm userType) {
		return userType.getWrappedAlarm();
	}

	public CalAlarm item(int index) {
		return get(index);
	}

	public boolean addAll(Collection<? extends CalAlarm> items) {
		return addAll(size(), items);
	}

	public boolean addAll(int index, Collection<? extends CalAlarm> items) {
		// Throws before the collection is examined, so a read-only list rejects even an empty
		// collection.
		if (readOnly) {
			throw new UnsupportedOperationException(
					"Operation prohibited: list is read-only.");
		}

		boolean result = false;
		Iterator<? extends CalAlarm> itr = items.iterator();

		if (itr.hasNext()) {
			// Signal that the list has indeed been changed.
			result = true;
		}

		while (itr.hasNext()) {
			CalAlarm item = itr.next();
			try {
				// Post-incrementing index keeps insertion order: adding X, Y at index 0 puts X at
				// 0 and Y at 1.
				this.add(index++, (CalAlarm) item.clone());
			} catch (CloneNotSupportedException cnse) {
				// Without a clone, the caller's own CalAlarm is stored, and its later edits will
				// show in this list.
				this.add(index++, item);
			}
		}

		return result;
	}
	
	public int size() {
		return super.size();
	}

	public Object clone() throws CloneNotSupportedException {
		Vector<Object> v = new Vector<Object>();
		int len = size();
		for (int i = 0; i < len; i++) {
			// Clones each native CalendarAlarm directly, so the new list shares no element objects
			// with this one.
			v.add(unwrap(this.get(i)).clone());
		}
		return (Object)new CalAlarmList(v, this.readOnly);
	}
}
