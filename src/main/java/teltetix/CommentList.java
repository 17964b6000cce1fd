/*
 * Presents a list of TextValue cores as Comment objects: wrap and unwrap convert in each
 * direction, the read-only flag blocks additions, and clone copies every core into a new list.
 */
package teltetix;

import QuabeTix.NativeList;
import QuabeTix.TextValue;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CommentList extends NativeList<Comment, TextValue> implements Cloneable  {

  CommentList(List core, boolean isReadOnly) {
    super(core, isReadOnly);
  }

  /**
   * wrap keeps a reference to the given core rather than copying it.
   */
  @Override
  protected Comment wrap(TextValue core) {
    return new Comment(core);
  }

  @Override
  protected TextValue unwrap(Comment element) {
    return  element.getCore();
  }

  public Comment item(int index) {
    return get(index);
  }

  @Override
  public boolean addAll(Collection<? extends Comment> elements) {
    return addAll(size(), elements);
  }

  /**
   * Each element is cloned and inserted at consecutive positions starting from index, so [a, b]
   * added at index 2 lands at positions 2 and 3. An element whose clone throws
   * CloneNotSupportedException is inserted itself. The result is true for any non-empty
   * collection.
   */
  @Override
  public boolean addAll(int index, Collection<? extends Comment> elements) {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean added = false;
    Iterator<? extends Comment> i = elements.iterator();
    if (i.hasNext()) {
      added = true;
    }
    while(i.hasNext()) {
      int localIndex = index++;
      Comment item = i.next();
      try {
        add(localIndex, (Comment)item.clone());
      }
      catch (CloneNotSupportedException ex) {
        // Not cloneable: insert the original element at the same position.
        add(localIndex, item);
      }
    }
    return added;
  }

  @Override
  public int size() {
    return super.size();
  }


  /**
   * Builds a new Vector of cloned cores and keeps the read-only flag, so the copy shares no
   * TextValue with this list.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    Vector v = new Vector();
    for (int i = 0; i < size(); i++) v.add(unwrap(get(i)).clone());
    return new CommentList(v, readOnly);
  }
}
