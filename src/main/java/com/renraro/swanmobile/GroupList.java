/*
 * Parcelable bundle of groups carried in the groups extra, holding a SubCategory tag (which Group
 * checks against "MY" and "NOT"), the group names and the matching GroupItem records. Fields are
 * written and read in the same order.
 */
package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GroupList implements Parcelable {
	
	public String SubCategory = "";
	public ArrayList<String> Groups = new ArrayList<String>();
	public ArrayList<GroupItem> GroupsMembers = new ArrayList<GroupItem>();
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel p, int i) {
		p.writeString(SubCategory);
		p.writeStringList(Groups);
		p.writeTypedList(GroupsMembers);
	}
	
	private GroupList(Parcel p) {
		SubCategory = p.readString();
		Groups = p.createStringArrayList();
		// Fills the list created by the field initializer, which runs before this constructor
		// body.
		p.readTypedList(GroupsMembers, GroupItem.CREATOR);
	}
	
	public GroupList(){
		
	}

	public static final Parcelable.Creator<GroupList> CREATOR = new Parcelable.Creator<GroupList>()
	{
		public GroupList createFromParcel(Parcel p)
		{
			return new GroupList(p);
		}
	    
		public GroupList[] newArray(int size)
		{
			return new GroupList[size];
		}
	};
}
