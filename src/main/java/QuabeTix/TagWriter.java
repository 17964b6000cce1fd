/*
 * Adds nothing of its own; all decoding behaviour comes from AsnOctetStringDecoder.
 */
package QuabeTix;

class TagWriter
  extends AsnOctetStringDecoder
{
}
