package teltetix;

import QuabeTix.AtomFeed;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 *
 * This is a collection of AtomChannel instances.
 *
 */
public final class AtomChannelList extends NativeList<AtomChannel,AtomFeed> implements Cloneable {

  /**
   * The readOnly flag is stored by the base list, and addAll checks it.
   */
  AtomChannelList(List nativeList, boolean readOnly){
    super(nativeList, readOnly);
  }
  protected AtomChannel wrap(AtomFeed item){
    return new AtomChannel( item);
  }
  protected AtomFeed unwrap(AtomChannel item){
    return item.getChannel();
  }


  public AtomChannel item(int i){
    return this.get(i);
  }

  /**
   *  Adds all items in this collection.
   **/
  public boolean addAll(Collection<? extends AtomChannel> c){
    return addAll(size(), c);
  }

  /**
   * The result reports only whether the input collection was non-empty. Each channel is cloned
   * before it is inserted.
   */
  public boolean addAll(int index, Collection<? extends AtomChannel> collection){
    if (readOnly){
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    Iterator e = collection.iterator();
    boolean recordsWereAdded = false;
    if (e.hasNext()){
      recordsWereAdded = true;
    }
    while (e.hasNext()){
      AtomChannel item = (AtomChannel)e.next();
      try{
        add(index++, (AtomChannel) item.clone());
      }catch(CloneNotSupportedException ex){
        // On the fallback path the element whose clone failed is inserted as it is.
        add(index++, item);
      }
    }
    return recordsWereAdded;
  }

  /**
   *  Returns the count of items in this collection.
   **/
  public int size(){
    return super.size();
  }

  /**
   *  Returns a copy of this collection.
   **/
  public Object clone() throws CloneNotSupportedException{
    // This is a deep copy: each underlying channel is cloned and the new list keeps the same
    // read-only flag.
    Vector<Object> newList = new Vector<Object>();
    for (int i = 0; i < this.size(); i++){
      newList.add(unwrap(get(i)).clone());
    }
    return new AtomChannelList(newList, this.readOnly);
  }

}
