/*
 * Keeps three state words, starting at zero, mixes each byte into them through update with CRC
 * steps and a multiply-add, and derives output bytes from stateC.
 */
package QuabeTix;

class StreamGenerator
{
	public StreamGenerator()
	{

	}

	public byte nextByte() 
	{
		// t has bit 1 set, and the output is bits 8-15 of t * (t ^ 1); stateC 0 gives t 2, product
		// 6, byte 0.
		int t = stateC & 0xFFFF | 2;
	
		int r = t ^ 1;
		
		int s = (t * r) >> 8;

		return (byte)s;
	}
	
	public void update(byte b)
	{
		stateA = Crc32Checksum.step(stateA, b);
		
		stateB += stateA & 0xFF;

		stateB = stateB * 0x08088405 + 1;
		
		stateC = Crc32Checksum.step(stateC, (byte)(stateB >> 24));
	}
	
	private int 	stateA;
	
	private int 	stateB;
	
	private int 	stateC;
}
