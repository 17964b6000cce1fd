/*
 * Parcelable group record passed between the activity and the group service, holding a name, a
 * one-element Checked flag array and parallel lists of member names and phones. writeToParcel and
 * the Parcel constructor must keep the same field order. CREATOR rebuilds items, including those
 * nested in a GroupList.
 */
package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GroupItem implements Parcelable{
	
	public String GroupName;
	public boolean[] Checked = new boolean[1];
	
	public ArrayList<String> GroupMembersName = new ArrayList<String>();
	public ArrayList<String> GroupMembersPhone = new ArrayList<String>();
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel p, int i){
		p.writeString(GroupName);
		p.writeBooleanArray(Checked);
		p.writeStringList(GroupMembersName);
		p.writeStringList(GroupMembersPhone);
	}
	
	private GroupItem(Parcel p){
		GroupName = p.readString();
		// Reads into the existing one-element array, so the written array must also hold exactly
		// one element.
		p.readBooleanArray(Checked);
		GroupMembersName = p.createStringArrayList();
		GroupMembersPhone = p.createStringArrayList();
	}
	
	public GroupItem(){
		
	}
	
	public static final Parcelable.Creator<GroupItem> CREATOR
    	= new Parcelable.Creator<GroupItem>() {
	         
		@Override
		public GroupItem createFromParcel(Parcel p) {
			return new GroupItem(p);
		}
		
		@Override
		public GroupItem[] newArray(int size) {
			return new GroupItem[size];
		}     
};

	
}
