/*
 * Adds no members, so it encodes and decodes as AlgorithmParams does.
 */
package QuabeTix;

class SequenceWrapper extends AlgorithmParams {
}
