/*
 * Declares BaseRecord as an AsnSequenceType subclass adding no members.
 */
package QuabeTix;

class BaseRecord extends AsnSequenceType {
}
