/*
 * A list of MessagePart wrappers built on NativeList; the wrap and unwrap overrides convert to and
 * from MessagePart2. addAll inserts clones of the given items, and clone copies each underlying
 * object into a new list with the same read-only setting.
 */
package teltetix;

import QuabeTix.MessagePart2;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class MessagePartList extends NativeList<MessagePart, MessagePart2> implements Cloneable {

  
  MessagePartList(List al, boolean ro) {
    super(al, ro);
  }

  @Override
  protected MessagePart wrap(MessagePart2 fromVal) { return new MessagePart(fromVal); }
  @Override
  protected MessagePart2 unwrap(MessagePart toVal) { return toVal.getPart(); }
  
  public MessagePart item(int index) { return get(index); }

  @Override
  public boolean addAll(Collection<? extends MessagePart> elements) {
    // Appends by inserting at the current size.
    return addAll(size(), elements);
  }

  @Override
  public boolean addAll(int index, Collection<? extends MessagePart> elements) {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    // Returns true whenever the collection has at least one element, because every element is
    // inserted.
    boolean result = (elements.iterator().hasNext());
    int i = index;
    for (Iterator<? extends MessagePart> it = elements.iterator(); it.hasNext();) {
      MessagePart item = it.next();
      try {
        // Inserts clones at consecutive positions from index; for example, index 0 with two items
        // fills 0 and 1. If cloning fails, the item itself is inserted.
        add(i++, (MessagePart) item.clone());
      } catch (CloneNotSupportedException e) {
        add(i++, item);
      }
    }
    return result;
  }

  @Override
  public int size() { return super.size();}
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Each element is unwrapped and its MessagePart2 cloned, so the new list does not hold this
    // list's instances.
    final Vector v = new Vector();
    for (int i = 0; i < size(); i++) {
      v.add(unwrap(get(i)).clone());
    }
    return new MessagePartList(v, readOnly);
  }
}
