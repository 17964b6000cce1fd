/*
 * Represents one received SMS. It joins multipart PDUs into a single body and applies a
 * character-shift decoding when the body starts with "§§". It then sorts the message into a
 * category taken from the text between the first two '§' characters. Valid is true only when the
 * body starts with '§' after that processing. The class is Parcelable so that it can travel in
 * intents; the parcel keeps body, sender, category and LocalConfigured but not Valid.
 */
package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.SmsMessage;

public class SMS_Message implements Parcelable {
	public enum SMSCategory {
		CONTACT, SETUP, ALIVE, GRP, LIC, SYS, ALARM, NFC, UNKNOWN
	};

	public String Messagebody = "";
	public SMSCategory Category = SMSCategory.UNKNOWN;
	public String Sender = "";
	/**
	 * Not written to the parcel, so an unparcelled copy always has Valid false.
	 */
	public boolean Valid;
	public boolean[] LocalConfigured = { false };

	public SMS_Message(){
		
	}
	
	public SMS_Message(SmsMessage[] messages) {
		Valid = parseSMSMessage(messages);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match the private Parcel constructor exactly.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Messagebody);
		dest.writeString(Sender);
		dest.writeString(Category.name());
		dest.writeBooleanArray(LocalConfigured);
	}
	
	public static final Parcelable.Creator<SMS_Message> CREATOR
    = new Parcelable.Creator<SMS_Message>() {
        public SMS_Message createFromParcel(Parcel in) {
            return new SMS_Message(in);
        }

        public SMS_Message[] newArray(int size) {
            return new SMS_Message[size];
        }
    };
    
    /**
     * Reads the fields in the same order writeToParcel wrote them; an unknown category name would
     * make valueOf throw.
     */
    private SMS_Message(Parcel in) {
    	Messagebody = in.readString();
    	Sender = in.readString();
    	Category = SMSCategory.valueOf(in.readString());
    	in.readBooleanArray(LocalConfigured);
    }

	/**
	 * Fixed keywords are checked first; any other category that parses as hex, such as "1A" (26),
	 * counts as ALARM. A negative hex value such as "-1" gives UNKNOWN, and an empty or non-hex
	 * category makes the parse throw and also gives UNKNOWN.
	 */
	private SMSCategory GetMessageType(String Message) {
		String Category = GetCategory(Message);
		if (Category.equals("CONTACT")) {
			return SMSCategory.CONTACT;
		} else if (Category.equals("SETUP")) {
			return SMSCategory.SETUP;
		} else if (Category.equals("ALIVE")) {
			return SMSCategory.ALIVE;
		} else if (Category.equals("GRP")) {
			return SMSCategory.GRP;
		} else if (Category.equals("LIC")) {
			return SMSCategory.LIC;
		} else if (Category.equals("SYS")) {
			return SMSCategory.SYS;
		}

		try {
			if (Integer.parseInt(Category, 16) >= 0) {
				return SMSCategory.ALARM;
			} else {
				return SMSCategory.UNKNOWN;
			}
		} catch (NumberFormatException nfe) {
			return SMSCategory.UNKNOWN;
		}

	}
	
	/**
	 * Returns the text between the leading '§' and the next one, for example "§SYS§data" gives
	 * "SYS". It returns "" if the message does not start with '§' or has no closing '§'.
	 */
	private String GetCategory(String Message) {
		String Category = "";
		int pos;

		if (Message.startsWith("§")) {// The category is enclosed in '§'
										// characters
			pos = 1;
			while (pos < Message.length()) {
				// pos is incremented inside substring, so when this matches, pos - 1 is the index
				// of the closing '§'.
				if (Message.substring(pos++, pos).equals("§")) {
					Category = Message.substring(1, pos - 1);
					break;
				}
			}
		}
		return Category;
	}
	

	private boolean parseSMSMessage(SmsMessage[] Messages) {
		String messageBody;
		try {
			// A single PDU or a replace-type message uses the first body alone; otherwise the
			// parts are concatenated in array order.
			if (Messages.length == 1 || Messages[0].isReplace()) {
				messageBody = Messages[0].getDisplayMessageBody();
			} else {
				StringBuilder bodyText = new StringBuilder();
                            
				String MessageOrigin = Messages[0].getDisplayOriginatingAddress();
				for (int i = 0; i < Messages.length; i++) {
					// Only parts from the same originating address as the first part are appended.
					if (MessageOrigin.equals(Messages[i].getDisplayOriginatingAddress())) {
						bodyText.append(Messages[i].getMessageBody());
					}
				}
				messageBody = bodyText.toString();
			}
		} catch (Exception e) {
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "SMS Receive Error: " + e.getMessage());
			messageBody = "";
		}

		// A "$SYS$" body is rewritten with '§' so that it follows the '§'-delimited format, for
		// example "$SYS$x" becomes "§SYS§x".
		if(messageBody.startsWith("$SYS$")){
			messageBody = messageBody.replace('$', '§');
			
			if (LogService.LOG_DEBUG) {
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "$SYS$ string received - all '$' replaced by '§' " + messageBody);
			}
		}
		
		if (!messageBody.equals("") && messageBody.startsWith("§")) {
			try {
				// The decoding leaves '§' unchanged, so "§§..." decodes to "§§..." and dropping
				// the first character leaves the usual "§category§" form.
				if (messageBody.substring(0, 2).equals("§§")) {
					messageBody = DecryptSMSMessage(messageBody);
					messageBody = messageBody.substring(1, messageBody.length());
				}

				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS Message body: " + messageBody);
				}

				this.Messagebody = messageBody;
				// Uses the raw originating address, while the multipart check above compares
				// display addresses.
				Sender = Messages[0].getOriginatingAddress();
				Category = GetMessageType(messageBody);
				return true;
			} catch (Exception e) {
				LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error decrypting new SMS Alarm: " + e.getMessage());
				return false;
			}
		}
		return false;
	}

	/**
	 * Shifts each character back by an amount that depends on its index and cycles every five
	 * positions. Uppercase letters shift by 3 to 7, lowercase by 5 to 9, and digits by 0 to 4,
	 * each wrapping within its own range. '#' becomes a space, and every other character passes
	 * through unchanged.
	 */
	private String DecryptSMSMessage(String Message) {
		String key;
		int i;
		char ArrMessage[];

		ArrMessage = new char[Message.length()];

		i = 0;
		while (i < Message.length()) {
			key = Message.substring(i++, i);
			switch (key.toCharArray()[0]) {
			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
			case 'G':
			case 'H':
			case 'I':
			case 'J':
			case 'K':
			case 'L':
			case 'M':
			case 'N':
			case 'O':
			case 'P':
			case 'Q':
			case 'R':
			case 'S':
			case 'T':
			case 'U':
			case 'V':
			case 'W':
			case 'X':
			case 'Y':
			case 'Z': {
				// Uppercase at index 0 shifts by 3 and at index 4 by 7, then the cycle restarts;
				// 'B' at index 0 gives 'B' - 3, which is below 'A', so adding 26 yields 'Y'.
				ArrMessage[i - 1] = (char) (key.toCharArray()[0] - (3 + (i - 1) % 5));
				if (ArrMessage[i - 1] < 'A') {
					ArrMessage[i - 1] += 26;
				}
				break;
			}
			case 'a':
			case 'b':
			case 'c':
			case 'd':
			case 'e':
			case 'f':
			case 'g':
			case 'h':
			case 'i':
			case 'j':
			case 'k':
			case 'l':
			case 'm':
			case 'n':
			case 'o':
			case 'p':
			case 'q':
			case 'r':
			case 's':
			case 't':
			case 'u':
			case 'v':
			case 'w':
			case 'x':
			case 'y':
			case 'z': {
				// Same scheme as uppercase, with shifts of 5 to 9; for example 'f' at index 0
				// gives 'a'.
				ArrMessage[i - 1] = (char) (key.toCharArray()[0] - (5 + (i - 1) % 5));
				if (ArrMessage[i - 1] < 'a') {
					ArrMessage[i - 1] += 26;
				}
				break;
			}
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9': {
				// Digits shift by index mod 5 and wrap by 10; for example '1' at index 3 gives '1'
				// - 3, which is below '0', so adding 10 yields '8'.
				ArrMessage[i - 1] = (char) (key.toCharArray()[0] - (i - 1) % 5);
				if (ArrMessage[i - 1] < '0') {
					ArrMessage[i - 1] += 10;
				}
				break;
			}
			case '#': {
				ArrMessage[i - 1] = ' ';
				break;
			}
			default: {
				ArrMessage[i - 1] = key.toCharArray()[0];
				break;
			}
			}
		}

		key = String.valueOf(ArrMessage);

		return key;
	}

}
