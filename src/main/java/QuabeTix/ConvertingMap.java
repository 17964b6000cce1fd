/*
 * Presents a backing map whose values are converted between an inner type IN_T and an outer type
 * OUT_T, with keys left untouched. Reads pass stored values through toOuter, and writes pass new
 * values through toInner; both helpers map null to null without calling the subclass conversions.
 * When readOnly is set, clear, put, putAll and remove throw UnsupportedOperationException and
 * keySet is unmodifiable. The entry and value views receive the same flag. Size, emptiness and key
 * lookups go straight to the backing map.
 */
package QuabeTix;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

abstract public class ConvertingMap<OUT_T, IN_T> implements Map<Object, OUT_T> {

	/**
	 * This is the map passed to the constructor, stored by reference, so changes made through this
	 * view land in it.
	 */
	private Map backing = null;

	abstract protected IN_T toInnerValue(OUT_T value);

	abstract protected OUT_T toOuterValue(IN_T value);

	protected boolean readOnly = false;

	public ConvertingMap(final Map toWrap, final boolean isReadOnly) {
		backing = toWrap;
		readOnly = isReadOnly;
	}

	@SuppressWarnings("unchecked")
	protected final OUT_T toOuter(final IN_T value) {
		return (null == value) ? null : toOuterValue(value);
	}

	protected final IN_T toInner(final OUT_T value) {
		return (null == value) ? null : toInnerValue(value);
	}

	public void clear() {
		if (!readOnly) {
			backing.clear();
		} else {
			throw new UnsupportedOperationException("Operation prohibited: map is read-only.");
		}
	}

	public boolean containsKey(final Object key) {
		return backing.containsKey(key);
	}

	@SuppressWarnings("unchecked")
	public boolean containsValue(final Object value) {
		// The probe is converted to the inner form first, so the backing map compares inner
		// values.
		return backing.containsValue(toInner((OUT_T)value));
	}

	public Set<Map.Entry<Object, OUT_T>> entrySet() {
		// Each backing entry is wrapped so that getValue and setValue convert values; convertToIn
		// wraps entries in the opposite direction.
		return new ConvertingSet<Map.Entry<Object, OUT_T>, Map.Entry<Object, IN_T>>(backing.entrySet(), readOnly) {

				@Override
				protected  Map.Entry<Object, OUT_T> convertToOut(final Map.Entry<Object, IN_T> in) {
					return new ConvertingEntry<OUT_T, IN_T>(in) {

							@SuppressWarnings("synthetic-access")
							@Override
							protected OUT_T convertValue(final IN_T value) {
								return toOuter(value);
							}

							@SuppressWarnings("synthetic-access")
							@Override
							protected IN_T revertValue(final OUT_T value) {
								return toInner(value);
							}
						};
				}

				@Override
				protected Map.Entry<Object, IN_T> convertToIn(final Map.Entry<Object, OUT_T> out) {
					return new ConvertingEntry<IN_T, OUT_T>(out) {

							@SuppressWarnings("synthetic-access")
							@Override
							protected IN_T convertValue(final OUT_T value) {
								return toInner(value);
							}

							@SuppressWarnings("synthetic-access")
							@Override
							protected OUT_T revertValue(final IN_T value) {
								return toOuter(value);
							}
						};
				}
			};
	}

	@SuppressWarnings("unchecked")
	public OUT_T get(final Object key) {
		return toOuter((IN_T)backing.get(key));
	}

	public boolean isEmpty() {
		return backing.isEmpty();
	}

	public Set<Object> keySet() {
		// The backing key set is returned directly, or as an unmodifiable view when readOnly.
		return readOnly ? Collections.unmodifiableSet(backing.keySet()) : backing.keySet();
	}

	@SuppressWarnings("unchecked")
	public OUT_T put(final Object key, final OUT_T value) {
		if (!readOnly) {
			// The previous inner value is converted back, so callers see the replaced value in
			// outer form, or null.
			return toOuter((IN_T)backing.put(key, toInner(value)));
		} else {
			throw new UnsupportedOperationException("Operation prohibited: map is read-only.");
		}
	}

	public void putAll(final Map<? extends Object, ? extends OUT_T> entries) {
		if (!readOnly) {
			// Each entry goes through put, so every value is converted individually.
			for (final Iterator keys = entries.keySet().iterator(); keys.hasNext(); ) {
				final Object key = keys.next();
				put(key, entries.get(key));
			}
		} else {
			throw new UnsupportedOperationException("Operation prohibited: map is read-only.");
		}
	}

	public OUT_T remove(final Object key) {
		if (!readOnly) {
			return toOuter((IN_T)backing.remove(key));
		} else {
			throw new UnsupportedOperationException("Operation prohibited: map is read-only.");
		}
	}

	public int size() {
		return backing.size();
	}

	public Collection<OUT_T> values() {
		// Provides a values view over the backing values that converts each element, with the
		// readOnly flag passed on.
		return new ConvertingCollection<OUT_T, IN_T>(backing.values(), readOnly) {

			@SuppressWarnings("synthetic-access")
			@Override
			protected OUT_T convertToOut(final IN_T in) {
				return toOuterValue(in);
			}

			@Override
			protected IN_T convertToIn(final OUT_T value) {
				return ConvertingMap.this.toInnerValue(value);
			}
		};
	}

	/**
	 * Entry view over a backing entry. The key passes through unchanged, getValue converts with
	 * convertValue, and setValue reverts the new value, stores it, and converts the old value
	 * back.
	 */
	abstract static private class ConvertingEntry<OUTVAL_T, INVAL_T> implements Map.Entry<Object, OUTVAL_T> {

		private Map.Entry<Object, INVAL_T> entry = null;

		private ConvertingEntry(final Map.Entry<Object, INVAL_T> toWrap) {
			entry = toWrap;
		}

		@Override
		public Object getKey() {
			return entry.getKey();
		}

		@Override
		public OUTVAL_T getValue() {
			return convertValue(entry.getValue());
		}

		@Override
		public OUTVAL_T setValue(final OUTVAL_T value) {
			return convertValue(entry.setValue(revertValue(value)));
		}

		abstract protected OUTVAL_T convertValue(INVAL_T value);

		abstract protected INVAL_T revertValue(OUTVAL_T value);
	}
}
