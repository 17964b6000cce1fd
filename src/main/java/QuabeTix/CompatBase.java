/*
 * Adds no members to Asn1OctetString; it only gives that base class another type name.
 */
package QuabeTix;

class CompatBase extends Asn1OctetString {   
}
