package QuabeTix;

/**
 * Holds four independent slots, each created eagerly so none is ever null.
 */
class ContextSet {
  public Slot contextA = new Slot();
  public Slot contextB = new Slot();
  public Slot contextC = new Slot();
  public Slot contextD = new Slot();
}
