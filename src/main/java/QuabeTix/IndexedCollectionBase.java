/*
 * Abstract subclass that adds nothing to IndexedCollection's entries, index and setIndex.
 */
package QuabeTix;

public abstract class IndexedCollectionBase extends IndexedCollection
{
}
