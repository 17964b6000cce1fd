/*
 * A list of MessageRecipient wrappers built on NativeList; the wrap and unwrap overrides convert
 * to and from EmailAddress. addAll inserts clones of the given items, and clone copies each
 * underlying object into a new list with the same read-only setting.
 */
package teltetix;

import QuabeTix.EmailAddress;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class MessageRecipientList extends NativeList<MessageRecipient, EmailAddress> implements Cloneable {

  
  MessageRecipientList(List al, boolean ro) {
    super(al, ro);
  }

  @Override
  protected MessageRecipient wrap(EmailAddress fromVal) { return new MessageRecipient(fromVal); }
  @Override
  protected EmailAddress unwrap(MessageRecipient toVal) { return toVal.getRecipient(); }
  
  public MessageRecipient item(int index) { return get(index); }

  @Override
  public boolean addAll(Collection<? extends MessageRecipient> elements) {
    // Appends by inserting at the current size.
    return addAll(size(), elements);
  }

  @Override
  public boolean addAll(int index, Collection<? extends MessageRecipient> elements) {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    // Returns true whenever the collection has at least one element, because every element is
    // inserted.
    boolean result = (elements.iterator().hasNext());
    int i = index;
    for (Iterator<? extends MessageRecipient> it = elements.iterator(); it.hasNext();) {
      MessageRecipient item = it.next();
      try {
        // Inserts clones at consecutive positions from index; for example, index 1 with two items
        // fills 1 and 2. If cloning fails, the item itself is inserted.
        add(i++, (MessageRecipient) item.clone());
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
    // Each element is unwrapped and its EmailAddress cloned, so the new list does not hold this
    // list's instances.
    final Vector v = new Vector();
    for (int i = 0; i < size(); i++) {
      v.add(unwrap(get(i)).clone());
    }
    return new MessageRecipientList(v, readOnly);
  }
}
