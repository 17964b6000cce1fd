/*
 * Holds MailboxEntry records and gives callers Mailbox objects: wrap puts a new Mailbox around a
 * record, and unwrap returns it through getRecord. addAll inserts clones of the incoming mailboxes
 * unless the list is read-only. clone produces a list of cloned records with the same flag.
 */
package teltetix;

import QuabeTix.MailboxEntry;
import QuabeTix.NativeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class MailboxList extends NativeList<Mailbox,MailboxEntry> implements Cloneable {
	MailboxList(List<MailboxEntry> records, boolean readOnly) {
		super(records, readOnly);
	}
	
	@Override protected Mailbox wrap(MailboxEntry record) {
		return new Mailbox(record);
	}
	
	@Override protected MailboxEntry unwrap(Mailbox obj) {
		return obj.getRecord();
	}
	
  /**
   * Returns the list item at the specified index.
   *
   * @param idx the index of the list item.
   */
  public Mailbox item(int idx){
    return get(idx);
	}
	
	 @Override
   public boolean addAll(Collection<? extends Mailbox> objects) {
     return this.addAll(this.size(), objects);
   }
	
	 /**
	  * Inserts at consecutive positions starting at i; for example, addAll(0, [M, N]) on [A]
	  * yields [M', N', A]. It returns true exactly when the collection had at least one element.
	  */
	 @Override
   public boolean addAll(int i, Collection<? extends Mailbox> objects) {
     if(readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
     boolean b = false;
     for (Iterator<? extends Mailbox> iter = objects.iterator(); iter.hasNext();) {
       if(!b) b = true;       
       Mailbox item = iter.next();
       try {
    	   
         this.add(i++, (Mailbox) item.clone());     	  
		   } catch (CloneNotSupportedException e) {
			   // On a failed clone, the mailbox itself is added, uncloned.
			   this.add(i++, item);
		   }
     }
     return b;
   }
	 
	 public int size() {
		 return super.size();
	 }
	 
	 
	 /**
	  * Copies record by record: each entry is cloned into a new Vector that backs the returned
	  * MailboxList.
	  */
	 public Object clone() throws CloneNotSupportedException {
	 Vector<MailboxEntry> v = new Vector<MailboxEntry>();
     for(int i=0; i<this.size(); i++) {
         v.add((MailboxEntry) unwrap(this.get(i)).clone());
       }
       return new MailboxList(v, readOnly);
	 }

}
