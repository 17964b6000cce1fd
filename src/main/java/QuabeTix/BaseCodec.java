package QuabeTix;

/**
 * Adds nothing of its own over IndexedCollection.
 */
public abstract class BaseCodec extends IndexedCollection
{	
}
