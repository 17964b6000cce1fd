/*
 * Presents a list of NewsGroup objects as GroupInfo wrappers, with wrap and unwrap converting
 * between the two element types for the inherited NativeList. Bulk additions insert copies of the
 * given items rather than the items themselves, and clone builds a new list over cloned native
 * objects with the same read-only setting.
 */
package teltetix;

import QuabeTix.NewsGroup;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class GroupInfoList extends NativeList<GroupInfo, NewsGroup> implements Cloneable {

  GroupInfoList(List delegate, boolean readOnly){
    super(delegate, readOnly);
  }

  @Override
  protected GroupInfo wrap(NewsGroup native_object){
    return new GroupInfo(native_object);
  }

  @Override
  protected NewsGroup unwrap(GroupInfo wrapper_object){
    return wrapper_object.getDelegate();
  }

  public GroupInfo item(int index) { return get(index); }

  @Override
  public boolean addAll(Collection<? extends GroupInfo> c){
    return addAll(size(), c);
  }

  @Override
  public boolean addAll(int index, Collection<? extends GroupInfo> c){
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean result = false;
    Iterator i = c.iterator();
    if (i.hasNext()) result = true;
    while(i.hasNext()){
      // Each insert uses index and then advances it, so order is kept: index 2 with [a, b] puts a
      // copy of a at 2 and of b at 3; an item whose clone throws is inserted itself.
      GroupInfo item = (GroupInfo) i.next();
    /* Use regular clone */
      try {add(index++, (GroupInfo) item.clone());}
      /* Add object directly */
      catch (CloneNotSupportedException ex) {add(index++, item);}
    }
    return(result);
  }

  @Override
  public int size(){
    return super.size();
  }

  @Override
  public Object clone() throws CloneNotSupportedException{
    Vector new_delegate = new Vector();
    int i=0;
    while (i < size()){
      // Each element is read as a wrapper, unwrapped to its NewsGroup, and that object is cloned,
      // so an empty list gives an empty Vector.
      new_delegate.add(unwrap(get(i++)).clone());
    }
    return new GroupInfoList(new_delegate, readOnly);
  }

}
