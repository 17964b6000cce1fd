package QuabeTix;

class FilterAdapter extends AsnOctetStringDecoder {
}
