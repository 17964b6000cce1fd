/*
 * Declares DefaultHandler as an AlgorithmParams subtype with no members of its own.
 */
package QuabeTix;

class DefaultHandler extends AlgorithmParams {
}
