/*
 * Declares an AsnObject subclass that adds no fields or methods.
 */
package QuabeTix;

@SuppressWarnings("UnusedDeclaration")
class AsnObjectExtension extends AsnObject {

}
