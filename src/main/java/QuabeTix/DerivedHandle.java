/*
 * Declares DerivedHandle as an AlgorithmParams subclass adding no members.
 */
package QuabeTix;

class DerivedHandle extends AlgorithmParams {
}
