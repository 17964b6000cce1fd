/*
 * Groups four MessageSection fields, each created when the object is built.
 */
package QuabeTix;

class QuadSlots {
	public MessageSection first = new MessageSection();

	public MessageSection second = new MessageSection();

	public MessageSection third = new MessageSection();

	public MessageSection fourth = new MessageSection();
}
