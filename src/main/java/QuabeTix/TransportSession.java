/*
 * Gives KeyDerivationSequence its own type name in this package without adding state or behaviour.
 */
package QuabeTix;

class TransportSession extends KeyDerivationSequence {}
