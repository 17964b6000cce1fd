/*
 * A list of MessageInfo wrappers built on NativeList; the wrap and unwrap overrides convert to and
 * from RemoteFileInfo. addAll inserts clones of the given items, and clone copies each underlying
 * object into a new list with the same read-only setting.
 */
package teltetix;

import QuabeTix.NativeList;
import QuabeTix.RemoteFileInfo;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class MessageInfoList extends NativeList<MessageInfo, RemoteFileInfo> implements Cloneable {

  
  MessageInfoList(List al, boolean ro) {
    super(al, ro);
  }

  @Override
  protected MessageInfo wrap(RemoteFileInfo fromVal) { return new MessageInfo(fromVal); }
  @Override
  protected RemoteFileInfo unwrap(MessageInfo toVal) { return toVal.getInfo(); }
  
  public MessageInfo item(int index) { return get(index); }

  @Override
  public boolean addAll(Collection<? extends MessageInfo> elements) {
    // Appends by inserting at the current size.
    return addAll(size(), elements);
  }

  @Override
  public boolean addAll(int index, Collection<? extends MessageInfo> elements) {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    // Returns true whenever the collection has at least one element, because every element is
    // inserted.
    boolean result = (elements.iterator().hasNext());
    int i = index;
    for (Iterator<? extends MessageInfo> it = elements.iterator(); it.hasNext();) {
      MessageInfo item = it.next();
      try {
        // Inserts clones at consecutive positions from index; for example, index 2 with three
        // items fills 2, 3 and 4. If cloning fails, the item itself is inserted.
        add(i++, (MessageInfo) item.clone());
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
    // Each element is unwrapped and its RemoteFileInfo cloned, so the new list does not hold this
    // list's instances.
    final Vector v = new Vector();
    for (int i = 0; i < size(); i++) {
      v.add(unwrap(get(i)).clone());
    }
    return new MessageInfoList(v, readOnly);
  }
}
