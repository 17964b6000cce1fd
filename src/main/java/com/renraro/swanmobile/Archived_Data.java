/*
 * Plain holder of six public strings for an archived alarm, each starting empty rather than null.
 */
package com.renraro.swanmobile;

public class Archived_Data
{
	public String alarmID;
	public String costumerName;
	public String costumerAddress;
	public String costumerPhonenumber;
	public String costumerInfo;
	public String ackPhonenumber;
	
	public Archived_Data()
	{ 
		alarmID = "";
		costumerName = "";
		costumerAddress = "";
		costumerPhonenumber = "";
		costumerInfo = "";
		ackPhonenumber = "";
	}
}
