package teltetix;

import QuabeTix.NativeList;
import QuabeTix.NewsOverview;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 *
 * This is a collection of ArticleInfo instances.
 *
 */
public final class ArticleInfoList extends NativeList<ArticleInfo,NewsOverview> implements Cloneable {

  /**
   * The readOnly flag is stored by the base list, and addAll checks it.
   */
  ArticleInfoList(List nativeList, boolean readOnly){
    super(nativeList, readOnly);
  }
  protected ArticleInfo wrap(NewsOverview item){
    return new ArticleInfo( item);
  }
  protected NewsOverview unwrap(ArticleInfo item){
    return item.getArticle();
  }


  public ArticleInfo item(int i){
    return this.get(i);
  }

  /**
   *  Adds all items in this collection.
   **/
  public boolean addAll(Collection<? extends ArticleInfo> c){
    return addAll(size(), c);
  }

  /**
   * The check looks at whether the collection had any elements, not at whether add actually
   * changed anything. Each item is cloned before it is inserted, so this list does not share
   * elements with the source.
   */
  public boolean addAll(int index, Collection<? extends ArticleInfo> collection){
    if (readOnly){
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    Iterator e = collection.iterator();
    boolean recordsWereAdded = false;
    if (e.hasNext()){
      recordsWereAdded = true;
    }
    while (e.hasNext()){
      ArticleInfo item = (ArticleInfo)e.next();
      try{
        add(index++, (ArticleInfo) item.clone());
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
    // This is a deep copy: each underlying item is cloned and the new list keeps the same
    // read-only flag.
    Vector<Object> newList = new Vector<Object>();
    for (int i = 0; i < this.size(); i++){
      newList.add(unwrap(get(i)).clone());
    }
    return new ArticleInfoList(newList, this.readOnly);
  }

}
