/*
 * Holds AttachmentBase records and hands them out as MIMEPart wrappers. wrap shares the record
 * with the new MIMEPart rather than copying it, and unwrap returns the wrapper's part through
 * getPart. Bulk inserts clone every incoming part, and clone copies each record, keeping the
 * readOnly setting.
 */
package teltetix;

import QuabeTix.AttachmentBase;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class MIMEPartList extends NativeList<MIMEPart,AttachmentBase> implements Cloneable {
	MIMEPartList(List<AttachmentBase> records, boolean readOnly) {
		super(records, readOnly);
	}
	
	@Override protected MIMEPart wrap(AttachmentBase record) {
		return new MIMEPart(record);
	}
	
	@Override protected AttachmentBase unwrap(MIMEPart obj) {
		return obj.getPart();
	}
	
   /**
   * Returns the list item at the specified index.
   *
   * @param idx the index of the list item.
   */
    public MIMEPart item(int idx){
      return get(idx);
		}
	
	 @Override
   public boolean addAll(Collection<? extends MIMEPart> objects) {
     return this.addAll(this.size(), objects);
   }
	
	 /**
	  * The read-only check comes before any insert, so a rejected call changes nothing. Parts go
	  * in at i, i+1 and so on in iteration order. The result is true for any non-empty collection
	  * and false for an empty one.
	  */
	 @Override
   public boolean addAll(int i, Collection<? extends MIMEPart> objects) {
     if(readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
     boolean b = false;
     for (Iterator<? extends MIMEPart> iter = objects.iterator(); iter.hasNext();) {
       if(!b) b = true;    	 
       MIMEPart item = iter.next();
       try {
    	   
         this.add(i++, (MIMEPart) item.clone());       	 
		   } catch (CloneNotSupportedException e) {
			   // On a failed clone, the part itself is added, uncloned.
			   this.add(i++, item);
		   }
     }
     return b;
   }
	 
	 public int size() {
		 return super.size();
	 }
	 
	 
	 /**
	  * Clones each part's AttachmentBase into a new Vector and builds the copy from those clones,
	  * with the same readOnly flag.
	  */
	 public Object clone() throws CloneNotSupportedException {
	 Vector<AttachmentBase> v = new Vector<AttachmentBase>();
     for(int i=0; i<this.size(); i++) {
         v.add((AttachmentBase) unwrap(this.get(i)).clone());
       }
       return new MIMEPartList(v, readOnly);
	 }

}
