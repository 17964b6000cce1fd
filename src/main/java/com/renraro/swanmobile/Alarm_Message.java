package com.renraro.swanmobile;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parcelable alarm record parsed from an SMS or filled from an IP message. It carries a timeout
 * timer on the main looper that sets Flags[IsTimedOut] when the alarm time runs out.
 */
public class Alarm_Message implements Parcelable {

	public static final int Navigation = 0;			// Go routing to Alarm x
	public static final int Sound = 1;				// Play Sound of Alarm x
	public static final int IsCalled = 2;			// Alarm x is Called
	public static final int IsValid = 3; 			// Alarm format is valid
	public static final int IsOldAlarm = 4;			// SMS Alarm found during initialization of application
	public static final int IsTimedOut = 5;			// The AlarmTime is reached
	public static final int IsOnUI = 6;				// The AlarmFragment is ready and under control!
	public static final int IsViaIP = 7;			// True if the Alarm is received over IP
	public static final int IsNewFrontAlarm = 8;	// True when alarm is the newest in the queue;
	public static final int IsHighAlarm = 9;		// True when alarm is 2 or more priority higher than other alarms
	public static final int IsActive = 10;			// True if Alarm was steel shown on screen -> first IsOnUI must be true
	public static final int SizeOfFlags = 10;

	
	/* ***************************************************************************
	 * 							Member types and variables	
	 */
	public enum AlarmTypes {
	    DEFAULT( 0),
        REMOTE_ACKNOWLEDGE( 10),
        INFO_TECH( 11),
		BATTERY( 12),
        PRESENCE( 20),
	    PATIENT_CALL( 30),
        ASSISTANCE_CALL(40),
        DEMENTIA( 42),
	    EMERGENCY( 47),
	    ASSAULT( 50),
	    FIRE( 51),
		HEART_ATTACK( 52),
        PATIENT_CALL_ACK( 53),
		UNKNOWN(0);

		private int value;
		
		private AlarmTypes(int value) {this.value = value;}
		
		public int value() {return this.value;}
		
		public static AlarmTypes fromValue(int i) {
			for (AlarmTypes e : values()) { if (e.value == i) return e; }
			return null;
		}
		
	}

	public enum AlarmStatus {
		ACCEPTED,			// Taken over in newAlarm list
		AUTO_ACCEPTED,		// Automatically accepted in no-alarm mode.
		REJECTED,			// Rejected
		NEW_ALARM,			// Added to the newAlarms list
		UNKNOWN,			// Just parsed or not...
		TIMEDOUT,			// Timed-out without acceptance
		FINISHED,			// Finished by an accept or reject
		WITHDRAWED,			// Removed from Server and not relevant anymore
		REMOTE_ACCEPTED,	// Accepted from another server using Tag
		OFFHOOK,			// User has just start a phone-call
		ONHOOK,				// User has just ended a phone-call
		OFF_UI				// The alarm has been removed from onscreen-list of alarms
	}

	//Alarm Variables
	public AlarmTypes Alarm_Type = AlarmTypes.UNKNOWN;
	public int Command_ID = 0;		// The Tag-number of the server command 0 to 7 or -1 for none.
	public byte TagSourceRcv = 0;	// 0 no action 1..7 AlarmServer_Source_Tag
	public long Db_Key = 0;			// Unique key for alarm-msg in local db
	public int Alarm_ID = 0;		// A numeric ID when alarm is received from server
	public String UniqueID = "";	// Local ID for tracking alarm info (GSM ID, IP ID, etc)
	public String Costumer_ID = "";	// Costumer-ID used to identify the source of the alarm.

	//Alarm Screen Fields
	public String Name = "";									// the name of the patient with the alarm
	public String Address = "";									// the address of the patient
	public String ClientPhoneNumber = "";						// the client patient phone number	// for call function
	public String ClientPhoneNumber_UI = "";					// for UI display only
	public String ClientPhoneNumber_Ext = "";					// for extension on call
	public String AlarmDeliveryPhoneNumber = "";				// the number of the device that delivered this alarm message
	public String Details = "";									// details of the alarm	shown small in red on the screen
	public String CameraInfo = "";								// URL of camera
	public String CancelCode = "0#";							// Dial this number to cancel alarm
	public String ExtendCode = "1#";							// Dial this number to extend AlarmTime of alarm.
	public int SoundTime = 0;									// the time to play alarm sound in ms
	public int AlarmTime = 0;									// the time before alarming in  ms
	public int Vibrate = 0;
	public AlarmStatus Status = AlarmStatus.UNKNOWN;			// Status User Set on Alarm-Message
	public Date ReceivedTime;									// the time the message was received.
	/**
	 * The IsValid, IsCalled, IsOnUI and similar constants above index this array, so each constant
	 * must stay below its length.
	 */
	public boolean[] Flags = new boolean[]{false, false, false, false, false, false, false, false, false, false, false};	// Flags
	public boolean[] Simple_Alarm_Mode = new boolean[]{false};	// EXP: This alarm is simple display-alarm, not to be acknowledged
	public int Simple_Alarm_Mode_Timeout = 600; 				// EXP: Timeout-time for Simple mode alarm.
	public int Remaining_Time = 0;								// Remaining time to Alarm in seconds.
    /**
     * For example, 0x00003C01 has format 0x01 and 0x3C = 60 seconds in bits 8 and up.
     */
    public int Alarm_Flags = 0;                                 // Low byte is the format, bits 8 - 31 hold the alarm time in seconds
	
	//parsing variables
	public static final SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	//Timer stuff 
	private Handler hTimeout = new Handler(Looper.getMainLooper());
	/**
	 * Runs on the main thread. It only sets the flag; whoever shows the alarm has to check
	 * Flags[IsTimedOut] to react.
	 */
	private Runnable rTimeout = new Runnable() {
		@Override public void run() {
			Flags[IsTimedOut] = true;
			hTimeout.removeCallbacks(this);
			if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Timeout in Alarm Message"); 
		}
	};

	/* ***************************************************************************
	 * 								Methods	
	 */
	
	/* Parsable Parcelable ************************************************************************************** 
	 */
	public static final Parcelable.Creator<Alarm_Message> CREATOR = new Parcelable.Creator<Alarm_Message>(){
		@Override public Alarm_Message createFromParcel(Parcel source) { return new Alarm_Message(source); }
		@Override public Alarm_Message[] newArray(int size) { return new Alarm_Message[size]; }
	};
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
	 * a field on one side without the other shifts every later read.
	 */
	private Alarm_Message(Parcel in) { 
		Db_Key = in.readLong();
		Alarm_ID = in.readInt();
		Name = in.readString();
		Address = in.readString();
		ClientPhoneNumber = in.readString();
		ClientPhoneNumber_UI = in.readString();
		ClientPhoneNumber_Ext = in.readString();
		AlarmDeliveryPhoneNumber = in.readString();
		Details = in.readString();
		CameraInfo = in.readString();
		SoundTime = in.readInt();
		AlarmTime = in.readInt();
		Vibrate = in.readInt();
		// Status and Alarm_Type are sent as enum names, so renaming an enum constant breaks
		// reading of a parcel written with the old name.
		Status = AlarmStatus.valueOf(in.readString());
		// ReceivedTime goes through DateFormat at second precision, so milliseconds are lost in
		// the round trip. On a parse failure the field keeps its previous value.
		try { ReceivedTime = DateFormat.parse(in.readString()); }
		catch (ParseException e) { LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error parsing string to DateTime object"); }		
		// readBooleanArray needs the target array to have the same length as the written one.
		// Flags and Simple_Alarm_Mode must keep a fixed size on both sides.
		in.readBooleanArray(Flags);
		CancelCode = in.readString();
		ExtendCode = in.readString();
		in.readBooleanArray(Simple_Alarm_Mode);
		Simple_Alarm_Mode_Timeout = in.readInt();
		Remaining_Time = in.readInt();
		Command_ID = in.readInt();
		UniqueID = in.readString();
		Costumer_ID = in.readString();
		TagSourceRcv = in.readByte();
		Alarm_Type = AlarmTypes.valueOf(in.readString());
        Alarm_Flags = in.readInt();
	}
	
	/**
	 * Empty message for IP alarms. The caller fills the fields and then calls parseMessage().
	 */
	public Alarm_Message() {	
	} 
	
	@Override public int describeContents() { return 0; }

	/**
	 * The order here is the wire contract for the Parcel constructor.
	 */
	@Override public void writeToParcel(Parcel dest, int flags) { 
		dest.writeLong(Db_Key);
		dest.writeInt(Alarm_ID);  
		dest.writeString(Name);
		dest.writeString(Address);
		dest.writeString(ClientPhoneNumber);
		dest.writeString(ClientPhoneNumber_UI);
		dest.writeString(ClientPhoneNumber_Ext);
		dest.writeString(AlarmDeliveryPhoneNumber);
		dest.writeString(Details);
		dest.writeString(CameraInfo);
		dest.writeInt(SoundTime);
		dest.writeInt(AlarmTime);
		dest.writeInt(Vibrate);
		dest.writeString(Status.toString());
		dest.writeString(DateFormat.format(ReceivedTime));
		dest.writeBooleanArray(Flags);
		dest.writeString(CancelCode);
		dest.writeString(ExtendCode);
		dest.writeBooleanArray(Simple_Alarm_Mode);
		dest.writeInt(Simple_Alarm_Mode_Timeout);
		dest.writeInt(Remaining_Time);
		dest.writeInt(Command_ID);
		dest.writeString(UniqueID);
		dest.writeString(Costumer_ID);
		dest.writeByte(TagSourceRcv);
		dest.writeString(Alarm_Type.toString());
        dest.writeInt(Alarm_Flags);
	} 
	
	/* SMS Alarm format:
	 * §AlarmID(hex)§AlarmTime(hex, minutes)§Name§Address§Phone[*Ext]§Details[$CameraInfo][§Type§Timeout(seconds)]
	 */
	public void parseMessage(SMS_Message sms) {
		int AlarmTagCount = 0;
		int AlarmFieldBegin = 0;
		int TypeField = 0;
		int TimeoutField = 0;
		int AlarmTimeout = 0;
		int iResult = 0;
		
		String input = sms.Messagebody;
		AlarmDeliveryPhoneNumber = sms.Sender;

		// Reset before parsing, so a message that fails part-way is left with IsValid false and a
		// default type of PATIENT_CALL.
		Status = AlarmStatus.UNKNOWN;
		Flags[IsValid] = false;
		Alarm_Type = AlarmTypes.PATIENT_CALL;
	 
		try {
			// Input that does not start with '§' is ignored and stays invalid.
			if (input.substring(0, 1).equals("§")) {
				for (int Index = 1; Index < input.length(); Index++) {
					if (input.substring(Index, Index + 1).equals("§")) {
						if (AlarmTagCount == 0) {
							Alarm_ID = Integer.parseInt(input.substring(AlarmFieldBegin + 1, Index), 16);
							AlarmFieldBegin = Index;
						}
						if (AlarmTagCount == 1) {
							AlarmTime = Integer.parseInt(input.substring(AlarmFieldBegin + 1, Index), 16);
							// The SMS carries minutes, but the timer needs milliseconds.
							AlarmTime = AlarmTime * 1000 * 60;
							AlarmFieldBegin = Index;
						}
						if (AlarmTagCount == 2) {
							Name = input.substring(AlarmFieldBegin + 1, Index);
							AlarmFieldBegin = Index;
						}
						if (AlarmTagCount == 3) {
							Address = input.substring(AlarmFieldBegin + 1, Index);
							AlarmFieldBegin = Index;
						}
						if (AlarmTagCount == 4) {
							ClientPhoneNumber = input.substring(AlarmFieldBegin + 1, Index);
							// The UI copy is taken before any '*' extension is split off. It is
							// rewritten later if an extension is present.
							ClientPhoneNumber_UI = ClientPhoneNumber;
							AlarmFieldBegin = Index;
							try { // optional part: Details[$CameraInfo][§Type§Timeout]
								CameraInfo = "";
								Details = "";
								Details = input.substring(Index + 1, input.length());
								if (Details.length() > 0) {
									if (Details.contains("§")) {
										iResult = Details.indexOf("§");
										// Lookup correct ALARM TYPE
										if (Details.substring(iResult + 1, Details.length()).contains("§")) {
											TypeField = Details.indexOf("§", iResult + 1);
											AlarmTypes parsedType = AlarmTypes.fromValue(Integer.parseInt(Details.substring(iResult + 1, TypeField)));
											Alarm_Type = (parsedType != null) ? parsedType : AlarmTypes.PATIENT_CALL;
											switch (Alarm_Type) {
												case BATTERY:		break;		
												// DEFAULT and UNKNOWN both map to 0 in the enum, so
												// a type code of 0 becomes a patient call.
												case DEFAULT:		Alarm_Type = AlarmTypes.PATIENT_CALL;	break;	
												case EMERGENCY:		break;	
												case INFO_TECH:		break;		
												case PATIENT_CALL:  break;	
												case UNKNOWN:		Alarm_Type = AlarmTypes.PATIENT_CALL;	break;	
												case DEMENTIA:		break;	
												case FIRE:			break;	
												case HEART_ATTACK:	break;	
												case PRESENCE:		break;	
												case REMOTE_ACKNOWLEDGE: 	break;	
												case ASSISTANCE_CALL:		break;
												case ASSAULT:		break;
                                                case PATIENT_CALL_ACK:      break;
												default:			Alarm_Type = AlarmTypes.PATIENT_CALL;	break;
											}
											// The timeout field is in seconds. For example, "90"
											// gives 90000 ms, which then replaces AlarmTime as the
											// timer delay.
											AlarmTimeout = Integer.parseInt(Details.substring(TypeField + 1, Details.length())) * 1000;
											TimeoutField = 1;
										}
										// The Type and Timeout part is cut off before the camera
										// split, so '$' is only searched in the plain details
										// text.
										Details = Details.substring(0, iResult);
									}
									if (Details.contains("$")) {
										iResult = Details.indexOf("$");
										CameraInfo = Details.substring(iResult + 1, Details.length());
										Details = Details.substring(0, iResult);
									}
								}
								Flags[IsValid] = true;
							} catch (Exception ne) { // failed to get information from the SMS returning what it do have
								LogService.getInstance().writeToLog("ERROR", "SwanMobile","Error parsing Info field in received SMS alarm: " + ne.getMessage());
								Flags[IsValid] = false;
							}
						}
						AlarmTagCount += 1;
					}
				}

				// Only a fully parsed message gets a received time and a running timer. An invalid
				// one never times out.
				if (Flags[IsValid]) { 
					if(ClientPhoneNumber.equals("")==false) { // If Patient has extension number.
						try {
							for(int i=0;i<ClientPhoneNumber.length();i++) {
								// "12345*67" becomes ClientPhoneNumber "12345,67", where the comma
								// is a dial pause before the extension, and ClientPhoneNumber_UI
								// "12345-67". Only the first '*' is used.
								if(ClientPhoneNumber.substring(i,i+1).equals("*")){ // Manage the momentary seperator
									ClientPhoneNumber_Ext = ClientPhoneNumber.substring(i+1, ClientPhoneNumber.length());
									ClientPhoneNumber = ClientPhoneNumber.substring(0, i);
									ClientPhoneNumber_UI = ClientPhoneNumber + "-" + ClientPhoneNumber_Ext;
									ClientPhoneNumber = ClientPhoneNumber + "," + ClientPhoneNumber_Ext;
									break;
								} 
							}
						} catch (Exception ne) { // failed to get information from the SMS returning what it do have
							LogService.getInstance().writeToLog("ERROR", "SwanMobile","Error parsing Client phonenumber in received alarm: " + ne.getMessage());
						}											
					}

					ReceivedTime = new Date(System.currentTimeMillis());	// When received that is
					Flags[IsCalled] = false;
					Flags[IsOldAlarm] = false;
					Flags[IsOnUI] = false; 
					// Any pending timeout is removed first, so parsing the same object twice never
					// leaves two callbacks queued.
					hTimeout.removeCallbacks(rTimeout);
					// Simple mode overrides both the SMS alarm time and the SMS timeout. Its
					// timeout is in seconds, for example 600 gives 600000 ms.
					if(Simple_Alarm_Mode[0]) { 
						hTimeout.postDelayed(rTimeout, Simple_Alarm_Mode_Timeout * 1000);
						Remaining_Time = Simple_Alarm_Mode_Timeout; 
					} else {
						if(TimeoutField==0) { // Timeout was not defined in SMS
							hTimeout.postDelayed(rTimeout, AlarmTime);
							// Remaining_Time is in seconds, while the delay is in ms. For example,
							// 300000 ms gives 300.
							Remaining_Time = AlarmTime / 1000;
						} else {
							hTimeout.postDelayed(rTimeout, AlarmTimeout);
							Remaining_Time = AlarmTimeout / 1000;
						}								
					}
				}
			}
		} catch (Exception e) { 								// failed to parse the SMS alarm
			LogService.getInstance().writeToLog("ERROR", "SwanMobile","Error parsing new SMS Alarm: " + e.getMessage());
		}	
	}
	
	/**
	 * IP variant, used when fields were set directly. It converts AlarmTime to ms and derives the
	 * UI phone number, extension and camera info. Call it once per message, since it scales
	 * AlarmTime in place.
	 */
	public void parseMessage() {
		try {
			Flags[IsValid] = false;
			ClientPhoneNumber_UI = ClientPhoneNumber;
			ReceivedTime = new Date(System.currentTimeMillis());
		    // Alarm_Flags of 0 means AlarmTime holds minutes, for example 5 gives 300000 ms.
		    if(Alarm_Flags == 0) {  // Old version, alarm time in minutes
                AlarmTime = AlarmTime * 1000 * 60;
            } else {                // New version, alarm time in seconds
                // Only format 0x01 is converted. Any other nonzero format leaves AlarmTime as it
                // was set.
                if ((Alarm_Flags & 0xFF) == 0x01) {
                    AlarmTime = ((Alarm_Flags & 0xFFFFFF00) >> 8) * 1000;
                }
            }
			AlarmDeliveryPhoneNumber = ""; 						// VOID - is not used for IP alarms
			Status = AlarmStatus.UNKNOWN;
			Flags[IsViaIP] = true;
			Flags[IsCalled] = false;
			Flags[IsOldAlarm] = false; 
			Flags[IsOnUI] = false; 
			Flags[IsValid] = true;
			
		} catch (Exception e) { 								
			LogService.getInstance().writeToLog("ERROR", "SwanMobile","Error parsing new IP Alarm: " + e.getMessage());
		}
		
		if (Flags[IsValid]) { 
			if(ClientPhoneNumber.equals("")==false) { // If Patient has extension number.
				try {
					for(int i=0;i<ClientPhoneNumber.length();i++) {
						if(ClientPhoneNumber.substring(i,i+1).equals("*")){
							ClientPhoneNumber_Ext = ClientPhoneNumber.substring(i+1, ClientPhoneNumber.length());
							ClientPhoneNumber = ClientPhoneNumber.substring(0, i);
							ClientPhoneNumber_UI = ClientPhoneNumber + "-" + ClientPhoneNumber_Ext;
							ClientPhoneNumber = ClientPhoneNumber + "," + ClientPhoneNumber_Ext;
							break;
						} 
					}
				} catch (Exception ne) { // failed to get information from the SMS returning what it do have
					LogService.getInstance().writeToLog("ERROR", "SwanMobile","Error parsing Client phonenumber in received alarm: " + ne.getMessage());
				}											
			}

			int iResult = 0;
			CameraInfo = "";
			try { // optional part // 
				// Unlike the SMS form, IP details have no '§' Type or Timeout part, so only the
				// '$' camera suffix is split off.
				if (Details.length() > 0) {
					if (Details.contains("$")) {
						iResult = Details.indexOf("$");
						CameraInfo = Details.substring(iResult + 1, Details.length());
						Details = Details.substring(0, iResult);
					}
				}
			} catch (Exception ne) { // failed to get information from the IP returning what it do have
				LogService.getInstance().writeToLog("ERROR", "SwanMobile","Error parsing Info field in received IP alarm: " + ne.getMessage());
			}
	
			hTimeout.removeCallbacks(rTimeout);
			if(Simple_Alarm_Mode[0]) { 
				hTimeout.postDelayed(rTimeout, Simple_Alarm_Mode_Timeout * 1000);
				Remaining_Time = Simple_Alarm_Mode_Timeout; 
			} else {
				// IP alarms have no separate timeout field, so the timer always follows AlarmTime
				// unless simple mode applies.
				hTimeout.postDelayed(rTimeout, AlarmTime);
				Remaining_Time = AlarmTime / 1000;
			}
		} 		
		
		
	}
	
	
	/* Stops the timeout timer and releases it.
	 */
	public void StopTimer() {
		Flags[IsTimedOut] = false;
		if(hTimeout != null) {
			hTimeout.removeCallbacks(rTimeout);
			hTimeout = null;
			rTimeout = null;
		}
	}
	
}
