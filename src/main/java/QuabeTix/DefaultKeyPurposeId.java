/*
 * Declares an OidCodec subclass that adds no members of its own.
 */
package QuabeTix;

class DefaultKeyPurposeId extends OidCodec
{
}
