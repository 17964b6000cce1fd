package QuabeTix;

/**
 * DER SEQUENCE (tag 48) of extensions.
 */
class ExtensionList extends SequenceBase {
  public ExtensionList() {
    super();
    tag = 48;
  }

  @Override
  public void writeTo(DerEncoder dest) throws KeyStoreException2 {
    DerEncoder d = new DerEncoder();
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i) instanceof HeaderCodec) {
        ((HeaderCodec) items.get(i)).writeTo(d);
      }
      else {
        throw new KeyStoreException2(222, "Type validation error in Extensions.");
      }
    }

    d.setTag(tag);
    byte[] data = d.encode();
    dest.append(data);
  }

  @Override
  protected AsnObject createItem() {
    return new HeaderCodec();
  }
}
