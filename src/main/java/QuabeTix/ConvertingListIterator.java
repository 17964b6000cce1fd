/*
 * Adapts a raw ListIterator so callers see OUT_T values while the list holds IN_T. Reads convert
 * through the base class's convertNonNull, and writes convert back through the subclass's toInner.
 * Movement and index queries pass straight through; add and set throw when readOnly.
 */
package QuabeTix;

import java.util.ListIterator;

abstract class ConvertingListIterator<OUT_T, IN_T> extends ConvertingIterator<OUT_T, IN_T> implements ListIterator<OUT_T> 
{
  /**
   * Holds the same iterator given to the base class, typed for the ListIterator-only calls.
   */
  private ListIterator iterator = null;
  
  public ConvertingListIterator(ListIterator underlyingIterator, boolean readOnly) 
  {
    super(underlyingIterator, readOnly);
    
    iterator = underlyingIterator;
  }
  
  protected final IN_T convertIn(OUT_T value)
  {
    // Null stays null without calling toInner, so subclasses only convert non-null values.
    IN_T result = null;
    
    if(value != null)
    {
      result = toInner(value);
    }
    
    return result;
  }
  
  @Override
  public void add(OUT_T arg0) 
  {
    if(readOnly)
    {
      throw new UnsupportedOperationException("Operation prohibited: collection is read-only.");
    }
    
    iterator.add(convertIn(arg0));
  }

  @Override
  public boolean hasPrevious() 
  {
    return iterator.hasPrevious();
  }

  @Override
  public int nextIndex() 
  {
    return iterator.nextIndex();
  }

  @Override
  public OUT_T previous() 
  {
    return convertNonNull((IN_T) iterator.previous());
  }

  @Override
  public int previousIndex() 
  {
    return iterator.previousIndex();
  }

  @Override
  public void set(OUT_T arg0) 
  {
    if(readOnly)
    {
      throw new UnsupportedOperationException("Operation prohibited: collection is read-only.");
    }
    
    iterator.set(convertIn(arg0));
  }
  
  protected abstract IN_T toInner(OUT_T value);
  
}
