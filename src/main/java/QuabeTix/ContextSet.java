/*
 * Holds four MessageSection fields, each created eagerly with its holder.
 */
package QuabeTix;

class ContextSet {
  public MessageSection contextA = new MessageSection();
  public MessageSection contextB = new MessageSection();
  public MessageSection contextC = new MessageSection();
  public MessageSection contextD = new MessageSection();
}
