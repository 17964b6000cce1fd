/*
 * Carries one named timer between callers and Timer_Control. Identifier matches start and cancel
 * requests, Preference names the boolean key cleared on expiry, and Timeout is the countdown.
 * writeToParcel and CREATOR must keep the same field order: string, string, int.
 */
package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;

public class Timer_Message implements Parcelable
{
	public String Identifier;
	public String Preference;
	public int Timeout;

	public Timer_Message()
	{
		Identifier 	= "";
		Preference 	= "";
		Timeout 		= 0;
	}

    public static final Parcelable.Creator<Timer_Message> CREATOR = new Parcelable.Creator<Timer_Message>()
    {
        public Timer_Message createFromParcel(Parcel apIn)
        {
            Timer_Message vTimer_Message = new Timer_Message();
            vTimer_Message.Identifier 	= apIn.readString();
            vTimer_Message.Preference 	= apIn.readString();
            // Read in the order writeToParcel writes, so both must change together.
            vTimer_Message.Timeout 	= apIn.readInt();
            return vTimer_Message;
        }

        public Timer_Message[] newArray(int apSize)
        {
            return new Timer_Message[apSize];
        }
    };

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel apDest, int apFlags) 
	{
		apDest.writeString(Identifier);
		apDest.writeString(Preference);
		apDest.writeInt(Timeout);
	}
	
	
}
