/*
 * Abstract subclass of SymmetricAlgorithm that adds no members of its own.
 */
package QuabeTix;

public abstract class SymmetricAlgorithmBase extends SymmetricAlgorithm {
}
