package QuabeTix;

/* package */
class NullSection extends AsnOctetStringDecoder {}
