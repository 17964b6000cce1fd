/*
 * Encodes and decodes a fixed 33-byte message header whose multi-byte fields are written least
 * significant byte first. Setters fill private fields, and getHeader writes them into one internal
 * buffer at fixed offsets, stamps bytes 2 to 8 with the current local date and time, and returns
 * that buffer itself. parseHeader copies 33 incoming bytes into the same buffer and decodes each
 * field back, so the getters then report the received values. The string IP setters turn dotted
 * text into an int through the two private helpers.
 */
package com.dravavia.ctlink.client;

import java.util.Calendar;

public class ctHeader 
{
	
	// HEADER
	private byte[] header;
	
	// Fields
	private short pLength = 0;
	/**
	 * The time fields have no setters and are overwritten from the clock on every getHeader call,
	 * so a parsed time does not survive rebuilding the header.
	 */
	private short pYear;
	private byte pMonth;
	private byte pDay;
	private byte pHour;
	private byte pMin;
	private byte pSec;
	private short pType;
	private short pSType;
	/**
	 * Defaults when no setter is called: flags 0, priority 5, source instance 1, tags and extended
	 * info 0.
	 */
	private byte pFlags = 0;
	private byte pPriority = 5;
	private int pIPSource;
	private short pPortSource = 0;
	private int pIPDestination;
	private short pPortDestination;
	private byte pInstanceIDSource = 1;
	private byte pInstanceIDDestination = 0;
	private byte pTagSource = 0;
	private byte pTagDestination = 0;
	private short pExtInfo = 0;
	
	// CONSTANTS
	public static final int HEADER_LENGHT = 33;
	
	// CONSTRUCTOR
	public ctHeader()
	{
		// One buffer per instance, shared by getHeader and parseHeader and handed directly to
		// callers.
		header = new byte[HEADER_LENGHT];
		
	}
	
	// PUBLIC CLASS METHODES
	public byte[] getHeader ()
	{	
		// Payload Lenght
		header[0] = (byte) ((short) (pLength + 31) & 0xff);  // LSB
		// The stored length is the payload length plus 31, and parseHeader subtracts 31 again; a
		// payload of 100 gives 131, so byte 0 is 0x83 and byte 1 is 0.
		header[1] = (byte) ((short) (pLength + 31) >> 8 & 0xff);  // MSB
	
		// Version (Time-stamp)
		// Type
		header[9] = (byte) (pType & 0xff);  // LSB
		header[10] = (byte) ((pType >> 8) & 0xff);   // MSB
		
		// SubType
		header[11] = (byte) (pSType & 0xff);  // LSB
		header[12] = (byte) ((pSType >> 8) & 0xff);   // MSB
		
		// Flags
		header[13] = pFlags;
		
		// Priority
		header[14] = pPriority;
		
		// Source IP
		header[15] = (byte) (pIPSource >> 0 & 0xff);
		header[16] = (byte) (pIPSource >> 8 & 0xff);
		header[17] = (byte) (pIPSource >> 16 & 0xff);
		header[18] = (byte) (pIPSource >> 24 & 0xff);
		
		// Source IP port
		header[19] = (byte) (pPortSource >> 0 & 0xff);
		header[20] = (byte) (pPortSource >> 8 & 0xff);
		
		// Destination IP
		header[21] = (byte) (pIPDestination >> 0 & 0xff);
		header[22] = (byte) (pIPDestination >> 8 & 0xff);
		header[23] = (byte) (pIPDestination >> 16 & 0xff);
		header[24] = (byte) (pIPDestination >> 24 & 0xff);
		
		// Destination IP port
		header[25] = (byte) (pPortDestination >> 0 & 0xff);
		header[26] = (byte) (pPortDestination >> 8 & 0xff);
		
		// Instance ID
		header[27] = pInstanceIDSource;
		header[28] = pInstanceIDDestination;
		
		// Tag
		header[29] = pTagSource;
		header[30] = pTagDestination;
		
		// Extended info
		header[31] = (byte) ((pExtInfo >> 0) & 0xff);
		header[32] = (byte) ((pExtInfo >> 8) & 0xff);
		
		
		// Update Time
		updateTime();
		
		// The internal array itself is returned, so a later getHeader or parseHeader call changes
		// bytes a caller still holds.
		return header;
	}
	
	/**
	 * The buffer must hold at least 33 bytes, otherwise arraycopy throws. The 31 added to the
	 * length by getHeader is subtracted here.
	 */
	public void parseHeader ( byte[] buffer )
	{
		System.arraycopy(buffer, 0, header, 0, HEADER_LENGHT);
		
		// Each byte is masked with 0xFF before shifting, so a byte such as (byte) 0xC0 adds 192
		// instead of sign-extending to -64 and setting every higher bit.
		pLength = (short) (((header[0] & 0xFF) | (((header[1] & 0xFF) << 8))) - 31);
		pYear = (short) ((header[2] & 0xFF) | (((header[3] & 0xFF) << 8)));
		pMonth = header[4];
		pDay = header[5];
		pHour = header[6];
		pMin = header[7];
		pSec = header[8];
		pType = (short) ((header[9] & 0xFF) | (((header[10] & 0xFF) << 8)));
		pSType = (short) ((header[11] & 0xFF) | (((header[12] & 0xFF) << 8)));
		pFlags = header[13];
		pPriority = header[14];
		pIPSource = ((header[15] & 0xFF) | (((header[16] & 0xFF) << 8) | ((header[17] & 0xFF) << 16) | ((header[18] & 0xFF) << 24)));
		pPortSource = (short) ((header[19] & 0xFF) | (((header[20] & 0xFF) << 8)));
		pIPDestination = ((header[21] & 0xFF) | (((header[22] & 0xFF) << 8) | ((header[23] & 0xFF) << 16) | ((header[24] & 0xFF) << 24)));
		pPortDestination = (short) ((header[25] & 0xFF) | (((header[26] & 0xFF) << 8)));
		pInstanceIDSource = header[27];
		pInstanceIDDestination = header[28];
		pTagSource = header[29];
		pTagDestination = header[30];
		pExtInfo = (short) ((header[31] & 0xFF) | (((header[32] & 0xFF) << 8)));
		
		
	}
	
	// GETTER & SETTER
	public short getPayloadLength() {
		return pLength;
	}

	public void setPayloadLength(short pLenght) {
		this.pLength = pLenght;
	}

	public short getType() {
		return pType;
	}

	public void setType(short pType) {
		this.pType = pType;
	}

	public short getSType() {
		return pSType;
	}

	public void setSType(short pSType) {
		this.pSType = pSType;
	}

	public byte getFlags() {
		return pFlags;
	}

	public void setFlags(byte pFlags) {
		this.pFlags = pFlags;
	}

	public byte getPriority() {
		return pPriority;
	}

	public void setPriority(byte pPriority) {
		this.pPriority = pPriority;
	}

	public int getIPSource() {
		return pIPSource;
	}

	public void setIPSource(int pIPSource) {
		this.pIPSource = pIPSource;
	}
	
	public void setIPSource(String pIPSource) {
		// Text that fails to parse sets the address to 0 rather than throwing.
		this.pIPSource = IpAddressToInt(pIPSource);
	}

	public short getPortSource() {
		return pPortSource;
	}

	public void setPortSource(short pPortSource) {
		this.pPortSource = pPortSource;
	}

	public int getIPDestination() {
		return pIPDestination;
	}

	public void setIPDestination(int pIPDestination) {
		this.pIPDestination = pIPDestination;
	}
	
	public void setIPDestination(String pIPDestination) {
		this.pIPDestination = IpAddressToInt(pIPDestination);
	}

	public short getPortDestination() {
		return pPortDestination;
	}

	public void setPortDestination(short pPortDestination) {
		this.pPortDestination = pPortDestination;
	}

	public byte getInstanceIDSource() {
		return pInstanceIDSource;
	}

	public void setInstanceIDSource(byte pInstanceIDSource) {
		this.pInstanceIDSource = pInstanceIDSource;
	}

	public byte getInstanceIDDestination() {
		return pInstanceIDDestination;
	}

	public void setInstanceIDDestination(byte pInstanceIDDestination) {
		this.pInstanceIDDestination = pInstanceIDDestination;
	}

	public byte getTagSource() {
		return pTagSource;
	}

	public void setTagSource(byte pTagSource) {
		this.pTagSource = pTagSource;
	}

	public byte getTagDestination() {
		return pTagDestination;
	}

	public void setTagDestination(byte pTagDestination) {
		this.pTagDestination = pTagDestination;
	}

	public short getExtInfo() {
		return pExtInfo;
	}

	public void setExtInfo(short pExtInfo) {
		this.pExtInfo = pExtInfo;
	}
	
	private void updateTime()
	{
		pYear =(short) Calendar.getInstance().get(Calendar.YEAR);
		// Calendar months count from 0, so one is added to store 1 to 12.
		pMonth = (byte) (Calendar.getInstance().get(Calendar.MONTH) + 1);
		pDay =(byte) Calendar.getInstance().get(Calendar.DATE);
		pHour = (byte) Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		pMin = (byte) Calendar.getInstance().get(Calendar.MINUTE);
		pSec = (byte) Calendar.getInstance().get(Calendar.SECOND);
		
		// The year is stored low byte first; a value of 0x0102 gives byte 2 = 0x02 and byte 3 =
		// 0x01.
		header[2] = (byte) (pYear & 0xff);
		header[3] = (byte) ((pYear >> 8) & 0xff);
		header[4] = pMonth;
		header[5] = pDay;
		header[6] = pHour;
		header[7] = pMin;
		header[8] = pSec;
		
	}
	
	// HELPER METHODES
	private byte[] IpAddressToByteArray (String sIP)
	{
		int i = 0;
		byte ByteIP[] = new byte[4];
		int precedentPosition = 0;
		int count = 0;
		
		try
		{
			while (i < sIP.length())
			{
				if ((sIP.substring(i, i+1)).equals("."))
				{
					if (count == 0)
					{
						// The byte cast keeps only the low 8 bits, so an octet of 300 is stored as
						// 44; values beyond the short range make parseShort throw.
						ByteIP[3] = (byte) Short.parseShort(sIP.substring(precedentPosition, i),10);
						precedentPosition = i + 1;
					}
					if (count == 1)
					{
						ByteIP[2] = (byte) Short.parseShort(sIP.substring(precedentPosition, i),10);
						precedentPosition = i + 1;
					}
					if (count == 2)
					{
						ByteIP[1] = (byte) Short.parseShort(sIP.substring(precedentPosition, i),10);
						precedentPosition = i + 1;
					}
					count ++;
				}
				i++;
			}
			// With other than three dots the last segment is not parsed and index 0 stays 0; with
			// fewer, the unfilled upper entries stay 0 as well.
			if (count == 3)
			{
				ByteIP[0] = (byte) Short.parseShort(sIP.substring(precedentPosition, i),10);
			}
			
			return ByteIP;
		}
		catch (Exception e)
		{
			// Any exception, including a null string or a non-numeric segment, yields an address
			// of 0.0.0.0.
			ByteIP[0] = 0x00;
			ByteIP[1] = 0x00;
			ByteIP[2] = 0x00;
			ByteIP[3] = 0x00;
			return ByteIP;
		}
	}
	
	private int IpAddressToInt (String ipAddress)
	{
		byte[] ByteIP = IpAddressToByteArray(ipAddress);

		// Index 3, the first dotted octet, becomes the top byte, so the int reads like the dotted
		// text in hex; getHeader then writes it lowest byte first.
		int part1 = (ByteIP[3] & 0xFF) << 24;
		int part2 = (ByteIP[2] & 0xFF) << 16;
		int part3 = (ByteIP[1] & 0xFF) << 8;
		int part4 = (ByteIP[0] & 0xFF);
		
		return part1 | part2 | part3 | part4;
			
	}

}
