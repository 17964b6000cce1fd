/*
 * Holds TextHolder records and presents them to callers as LDAPReference objects: wrap builds a
 * new LDAPReference around a record, and unwrap returns the record an element holds. addAll
 * refuses to run on a read-only list, and clone passes the same readOnly flag to the copy.
 */
package teltetix;

import QuabeTix.NativeList;
import QuabeTix.TextHolder;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class LDAPReferenceList extends NativeList<LDAPReference,TextHolder> implements Cloneable {
	LDAPReferenceList(List<TextHolder> records, boolean readOnly) {
		super(records, readOnly);
	}
	
	@Override protected LDAPReference wrap(TextHolder record) {
		return new LDAPReference(record);
	}
	
	@Override protected TextHolder unwrap(LDAPReference obj) {
		return obj.getNativeReference();
	}
	
  /**
   * Returns the list item at the specified index.
   *
   * @param idx the index of the list item.
   */
  public LDAPReference item(int idx){
    return get(idx);
	}
	
	 @Override
   public boolean addAll(Collection<? extends LDAPReference> objects) {
     return this.addAll(this.size(), objects);
   }
	
	 /**
	  * Inserts clones at i, i+1 and so on, in the collection's order, so addAll(1, [X, Y]) on [A,
	  * B] gives [A, X', Y', B]. It returns true exactly when the collection is non-empty, and an
	  * empty one leaves the list unchanged.
	  */
	 @Override
   public boolean addAll(int i, Collection<? extends LDAPReference> objects) {
     if(readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
     boolean b = false;
     for (Iterator<? extends LDAPReference> iter = objects.iterator(); iter.hasNext();) {
       if(!b) b = true;    	 
       LDAPReference item = iter.next();
       try {
    	   
         this.add(i++, (LDAPReference) item.clone());       	 
		   } catch (CloneNotSupportedException e) {
			   // A failed clone stores the element itself, uncloned.
			   this.add(i++, item);
		   }
     }
     return b;
   }
	 
	 public int size() {
		 return super.size();
	 }
	 
	 
	 /**
	  * Builds the copy by cloning each element's TextHolder record into a new Vector, so the copy
	  * is made of record clones rather than wrappers.
	  */
	 public Object clone() throws CloneNotSupportedException {
	 Vector<TextHolder> v = new Vector<TextHolder>();
     for(int i=0; i<this.size(); i++) {
         v.add((TextHolder) unwrap(this.get(i)).clone());
         
       }
       return new LDAPReferenceList(v, readOnly);
	 }

}
