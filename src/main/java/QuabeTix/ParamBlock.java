/*
 * Holds two byte arrays and an int flag, null and 0 until assigned.
 */
package QuabeTix;

class ParamBlock
{
	public byte[] first;
	public byte[] second;
	public int flag;
	
	public ParamBlock()
	{
		first = null;
		second = null;
		flag = 0;
	}
}
