/*
 * Gives AlgorithmParams its own type name in this package without adding state or behaviour.
 */
package QuabeTix;

class ConnectionSession extends AlgorithmParams {}
