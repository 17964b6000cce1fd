/*
 * An abstract subclass of IndexedCollection that declares no members.
 */
package QuabeTix;

public abstract class AsymmetricSigner extends IndexedCollection {
}
