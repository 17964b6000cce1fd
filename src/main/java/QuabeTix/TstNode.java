/*
 * Tree node holding one character and three links; the constructor's first argument becomes equal.
 */
package QuabeTix;

class TstNode
{
	public char character;
	public TstNode lower;
	public TstNode higher;
	public TstNode equal;

	
	TstNode(TstNode s, TstNode l, TstNode h)
	{
		lower = l;
		higher = h;
		equal = s;
	}
}
