/*
 * Declares an OidCodec subclass that adds nothing and inherits all of its behavior.
 */
package QuabeTix;

class DefaultOidCodec extends OidCodec {
}
