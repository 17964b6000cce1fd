/*
 * Adds no members to AsnOctetStringDecoder; it only gives that decoder another type name.
 */
package QuabeTix;

class ConfigBase extends AsnOctetStringDecoder {
}
