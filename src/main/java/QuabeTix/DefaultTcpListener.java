/*
 * Subclasses IntegerValue without adding or overriding any member.
 */
package QuabeTix;

class DefaultTcpListener extends IntegerValue
{
}
