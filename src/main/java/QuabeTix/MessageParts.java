/*
 * Groups three message sections, each created empty with the holder.
 */
package QuabeTix;

// Holds three message sections.
class MessageParts {
	public MessageSection first = new MessageSection();
	public MessageSection second = new MessageSection();
	public MessageSection third = new MessageSection();
}
