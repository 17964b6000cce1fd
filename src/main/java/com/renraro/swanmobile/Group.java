/*
 * Activity where the user checks or unchecks groups, shown as an expandable list of groups with
 * their members. On resume it asks the Group_Manager service for two lists, tagged MY and NOT.
 * They come back as GROUP_CONTROL broadcasts, are merged into list1 (MY groups checked, NOT groups
 * unchecked) and are drawn by UpdateView. Pressing OK only broadcasts a CONNECT request, and when
 * a CONNECTED broadcast comes back, updateGroupButtonHandler compares the checkboxes with list1
 * and sends add, delete or refresh commands to the service. Leaving with unsaved changes goes
 * through a confirmation alert first.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.util.ArrayList;

public class Group extends Activity implements View.OnClickListener{
	
	/**
	 * Preference key; while it is true, onResume and a SHOW_GETGROUP broadcast show the waiting
	 * dialog instead of loading the lists.
	 */
	public static final String GROUP_PENDING = "GROUP_PENDING";
	
	public static final String MYGROUP_COUNT = "MYGROUP_COUNT";
	public static final String NOTGROUP_COUNT = "NOTGROUP_COUNT";
    public static final String GROUP_PENDING_COUNT = "GROUP_PENDING_COUNT";
    
	/**
	 * Sent by name as the cmdGroups extra to Group_Manager.
	 */
	public enum COMMAND {
		REFRESH,	//REFRESH GROUPS BOTH ADD AND/OR DELETE
		ADD,		//ADD NEW GROUPS LINK WITH My GROUPS
		ADD_REFRESH,//ADD NEW GROUPS IN My GROUPS AND REFRESH NOT PART GROUP
		DEL_REFRESH,//DEL GROUPS IN My GROUPS AND REFRESH NOT PART GROUP
		GET_MY,		//GET MY GROUPS
		GET_NOT		//GET NOT PART GROUPS
	}
	
	/**
	 * Values of the GshowDialog extra: SHOW_GETGROUP shows the waiting dialog if the pending flag
	 * is set, and HIDE_GETGROUP dismisses it and fetches both lists again.
	 */
	public enum DialogStatus{
		SHOW_GETGROUP,
		HIDE_GETGROUP,
	}
	
	private ExpandableListView expListViewGroup;
	private ExpandableListAdapter listAdapterGroup;
	private ArrayList<GroupChildItem> expListChild;
	/**
	 * Groups as last received from the service, in arrival order, with MY groups checked and the
	 * rest unchecked; this is the baseline the checkboxes are compared with.
	 */
	private ArrayList<GroupItem> list1 = new ArrayList<GroupItem>();
	/**
	 * Snapshot of the current checkbox states, rebuilt by each IsListChanged call; its items carry
	 * only a name and a flag, with empty member lists.
	 */
	private ArrayList<GroupItem> list2 = new ArrayList<GroupItem>();
	
	/**
	 * Parent rows built from list1 in the same order, which is what lets list1 and list2 be
	 * compared by index.
	 */
	private ArrayList<GroupParentItem> expListGroup = new ArrayList<GroupParentItem>();
    private Button btn_ok;
	
    private ProgressDialog wait_dialog;
	private SharedPreferences prefs;
	private GroupList my_groups;
	private GroupList not_groups;
 	private BroadcastReceiver group_receiver;
    private IntentFilter intentFilter;
    private BroadcastReceiver connect_receiver;
    private IntentFilter connectionIntentFilter;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups);
		
		btn_ok = (Button)findViewById(R.id.btn_ok_groups);
		btn_ok.setOnClickListener(this);
	    
        
        // A MY reply and a NOT reply each append to list1, so both answers to one UpdateList call
        // end up in the same list.
        group_receiver = new BroadcastReceiver() {
        	@Override
			public void onReceive(Context context, Intent intent) {
				
				DialogStatus dialog_status = (DialogStatus) intent.getSerializableExtra("GshowDialog");
				GroupList groupList = intent.getParcelableExtra("groups");	
				
				if (groupList != null){
					if (groupList.SubCategory.equals("MY")) {
						my_groups = groupList;
						RefreshList(my_groups);
					}
					if (groupList.SubCategory.equals("NOT")) {
						not_groups = groupList;
						RefreshList(not_groups);
						UpdateView();
					}
				}
				
				if (dialog_status != null) {
					switch(dialog_status){
					case SHOW_GETGROUP:
						ShowGroupDialog();
						break;
					case HIDE_GETGROUP:
						// wait_dialog is still null if ShowGroupDialog never found the pending
						// flag set.
						if(wait_dialog != null)
							wait_dialog.dismiss();
						UpdateList();
						break;
					}
				}
			}
        };
		intentFilter = new IntentFilter();
        intentFilter.addAction("com.renraro.swanmobile.GROUP_CONTROL");
        registerAppReceiver(group_receiver, intentFilter);
        
       
        
        // Completes the OK button's round trip: the button asks for CONNECT, and only the
        // CONNECTED reply applies the changes.
        connect_receiver = new BroadcastReceiver() {
        	@Override
			public void onReceive(Context context, Intent intent) {
        		SwanMobile.ConnectionState connectState = (SwanMobile.ConnectionState) intent.getSerializableExtra("connectionUpdate");
                
                if(connectState != null)
		    		switch (connectState) {
	                case CONNECTED:
	                	updateGroupButtonHandler();
	                    break;
		    		}
        	}
        };
		connectionIntentFilter = new IntentFilter();
        connectionIntentFilter.addAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
        registerAppReceiver(connect_receiver, connectionIntentFilter);
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the registration carries RECEIVER_NOT_EXPORTED, so other apps' broadcasts
		// are not delivered to it; older releases do not have that flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	public void onResume(){
		super.onResume();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// A pending operation takes priority: the dialog is shown and the lists reload when
		// HIDE_GETGROUP arrives. Unsaved checkbox changes are kept rather than overwritten by a
		// reload. Otherwise both lists are fetched.
		if (ShowGroupDialog())
    		;	//DO NOTHING
    	else if (IsListChanged()){
			//DO NOTHING
		}
    	else{
    		UpdateList();
    	}
		
	}
	public void onBackPressed(){
		
		// With unsaved changes, the Alertbox opens with request code 1235, and the screen only
		// closes once onActivityResult sees ACCEPTED.
		if (IsListChanged()){
		    Bundle alerts = new Bundle();
		    
		    alerts.putInt("Alert_Icon", R.drawable.alert);
		    alerts.putString("Alert_Text", getString(R.string.groups_alert));
		    alerts.putString("Alert_Accept_Button_Text", getString(R.string.newalarm_alert_accept_btn_text));
		    alerts.putString("Alert_Reject_Button_Text", getString(R.string.newalarm_alert_reject_btn_text));
		    alerts.putBoolean("Alert_Accept_Vibrate", false);
		    alerts.putBoolean("Alert_Reject_Vibrate", false);
		    alerts.putInt("Alert_ShowTime", 0);
		    alerts.putBoolean("Alert_HideButtons", false);
		    alerts.putInt("Alert_NewAlarm", 0);
		    
		    Intent i2 = new Intent(this, Alertbox.class);
		    i2.putExtra("alertMessage", alerts);
		    startActivityForResult(i2, 1235);
		}
		else
			endActivity();
		
	}
	private void endActivity() {
		// Closes the alert started with request code 1235 in case it is still open, then this
		// activity.
		this.finishActivity(1235);
		this.finish();
	}
	public void onDestroy(){
		// Matches the two registrations made in onCreate.
		this.unregisterReceiver(group_receiver);
		this.unregisterReceiver(connect_receiver);
		super.onDestroy();
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes are compared with ReturnCode ordinals, and the request code is not checked.
		// A rejection or a timeout keeps the user here with the changes intact.
		if (resultCode == Alertbox.ReturnCode.ACCEPTED.ordinal())
			endActivity();
		else if (resultCode == Alertbox.ReturnCode.REJECTED.ordinal()){
			//DO NOTHING
		}
		else if (resultCode == Alertbox.ReturnCode.TIMEDOUT.ordinal()){
			//DO NOTHING
		}
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() ){
    	case R.id.btn_ok_groups:
    		
    		// Nothing is saved here; connect_receiver applies the changes once a CONNECTED state
    		// is broadcast back.
    		Intent ipIntent = new Intent();
    		ipIntent.setAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
    		ipIntent.putExtra("connectionUpdate", SwanMobile.ConnectionState.CONNECT);
    		sendBroadcast(ipIntent);
    		break;
    	}
	}
	
	/**
	 * Returns true only when the pending flag is set and the dialog was shown, and the same dialog
	 * object is reused across calls. prefs is assigned in onResume, so onResume must have run
	 * first. Cancelling the dialog closes the screen.
	 */
	private boolean ShowGroupDialog(){
		if (prefs.getBoolean(GROUP_PENDING, false)){
			if (wait_dialog == null){
				wait_dialog = new ProgressDialog(this);
			}
			wait_dialog.setMessage(getString(R.string.groups_get_groups));
			wait_dialog.setIndeterminate(false);
			wait_dialog.setCancelable(true);
			wait_dialog.setOwnerActivity(this);
			wait_dialog.show();
			
			wait_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
	                 endActivity();
				}
	    	});
			return true;
		}
		return false;
	}
	
	/**
	 * Issues two separate service commands; the MY and NOT answers come back as separate
	 * broadcasts.
	 */
	private void GetGroups(){
        Intent i = new Intent(this, Group_Manager.class);
        Intent i1 = new Intent(this, Group_Manager.class);
        
        i.putExtra("cmdGroups", COMMAND.GET_MY.name());
        i.setAction("com.renraro.swanmobile.GROUPMANAGER_CONTROL");
        startService(i);
        
        i1.putExtra("cmdGroups", COMMAND.GET_NOT.name());
        i1.setAction("com.renraro.swanmobile.GROUPMANAGER_CONTROL");
        startService(i1);

	}
	private void UpdateList(){		
		// Cleared first because each reply appends to list1; without this, a reload would
		// duplicate every group.
		list1.clear();
		GetGroups();
	}
	private void RefreshList(GroupList groups){
			
		expListViewGroup = (ExpandableListView) findViewById(R.id.expandable_listview_group);
		
		if (groups != null){
			if(groups.SubCategory.equals("MY") && groups.Groups != null){
				// Loops over the size of Groups but reads GroupsMembers, so the two lists must be
				// the same length. The received item itself is flagged and stored.
				for (int i = 0; i < groups.Groups.size();i++){
					GroupItem item = new GroupItem();
					item = groups.GroupsMembers.get(i);	
					item.Checked[0] = true;				
					list1.add(item);
				}
				UpdateView();
			}
			if(groups.SubCategory.equals("NOT") && groups.Groups != null){
				for (int i = 0; i < groups.Groups.size();i++){
					GroupItem item = new GroupItem();
					item = groups.GroupsMembers.get(i);	
					item.Checked[0] = false;				
					list1.add(item);
				}
				UpdateView();
			}
		}
	}
	/**
	 * Rebuilds every parent row and its member children from list1 and installs a new adapter, so
	 * checkbox states held only in the old rows are replaced by list1's. expListViewGroup is
	 * looked up in RefreshList, which must run first.
	 */
	private void UpdateView() {
		
		expListGroup = null;
		expListGroup = new ArrayList<GroupParentItem>();
		
		for (int nIndex = 0; nIndex < list1.size(); nIndex++){
			GroupParentItem group = new GroupParentItem();
			expListChild = new ArrayList<GroupChildItem>();
		
			group.setName(list1.get(nIndex).GroupName);
			
			if (list1.get(nIndex).Checked[0] == true)
				group.setChecked(true);
			else
				group.setChecked(false);
			GroupItem gItem = list1.get(nIndex);
			
			// Member names and phones are parallel lists read by the same index.
			for (int nIndex1 = 0; nIndex1 < gItem.GroupMembersName.size(); nIndex1++){
				GroupChildItem child = new GroupChildItem();
				child.setName(gItem.GroupMembersName.get(nIndex1));
				child.setPhone(gItem.GroupMembersPhone.get(nIndex1));
				expListChild.add(child);
			}
			group.setChildren(expListChild);
			expListGroup.add(group);
		}
		
		listAdapterGroup = null;
		listAdapterGroup = new ExpandableListAdapter(getApplicationContext(), expListGroup);
		expListViewGroup.setAdapter(listAdapterGroup);
	}
	/**
	 * Rebuilds list2 from the rows' current checked states and reports whether any of them differs
	 * from list1 at the same index. For example, list1 [A on, B off] with rows [A on, B on] gives
	 * true. IsADDListChanged and IsDELListChanged reuse this list2, so this method must run before
	 * them.
	 */
	private boolean IsListChanged(){
		
		list2.clear();
		
		for(int i = 0; i < expListGroup.size(); i++){
			GroupParentItem item = expListGroup.get(i);
			GroupItem item1 = new GroupItem();
			item1.GroupName = item.getName();
			if(item.isChecked())
				item1.Checked[0] = true;
			else
				item1.Checked[0] = false;
			list2.add(item1);
		}
		boolean dif = false;
		for (int i = 0; i < list1.size(); i++){
			GroupItem item = list1.get(i);
			GroupItem item1 = list2.get(i);
			
			if (!(item.Checked[0] == item1.Checked[0]))
				dif = true;
		}
		
		return dif;
	}
	/**
	 * True when some group went from unchecked in list1 to checked now.
	 */
	private boolean IsADDListChanged(){
		
		boolean dif = false;
		for (int i = 0; i < list1.size(); i++){
			GroupItem item = list1.get(i);
			GroupItem item1 = list2.get(i);
			
			if (item.Checked[0] == false && item1.Checked[0] == true)
				dif = true;
		}
		
		return dif;
	}
	/**
	 * True when some group went from checked in list1 to unchecked now.
	 */
	private boolean IsDELListChanged(){
		
		boolean dif = false;
		for (int i = 0; i < list1.size(); i++){
			GroupItem item = list1.get(i);
			GroupItem item1 = list2.get(i);
			
			if (item.Checked[0] == true && item1.Checked[0] == false)
				dif = true;
		}
		
		return dif;
	}
	/**
	 * Runs on CONNECTED. When a change has both adds and deletes, two commands go out. For
	 * example, baseline [A on, B off, C on] with rows [A on, B on, C off] sends ADD with [A, B]
	 * and an empty list, then DEL_REFRESH with [C] and [A, B]. A change with adds only sends
	 * ADD_REFRESH with the checked and the unchecked groups.
	 */
	private void updateGroupButtonHandler() {
		
		ArrayList<GroupItem> addGroupItem = new ArrayList<GroupItem>();
		ArrayList<GroupItem> delGroupItem = new ArrayList<GroupItem>();
		Intent i1 = new Intent(this, Group_Manager.class);
		
		if (IsListChanged()){
			if (IsADDListChanged()){
				addGroupItem.clear();
				for (int i = 0; i < list2.size(); i++){
					GroupItem item = list2.get(i);
					if (item.Checked[0] == true)
						addGroupItem.add(list2.get(i));
				}
				
				if (IsDELListChanged()){
					//ADDING GROUP AND DELETING GROUP
					delGroupItem.clear();
					i1.putExtra("cmdGroups", COMMAND.ADD.name()); 
					i1.putParcelableArrayListExtra("listGroup", addGroupItem);
					i1.putParcelableArrayListExtra("listGroup1", delGroupItem);
			        i1.setAction("com.renraro.swanmobile.GROUPMANAGER_CONTROL");
					this.startService(i1);
				}
				else{
					//ADDING GROUP ONLY
					delGroupItem.clear();
					for (int i = 0; i < list2.size(); i++){
						GroupItem item = list2.get(i);
						if (item.Checked[0] == false)
							delGroupItem.add(list2.get(i));
					}
					i1.putExtra("cmdGroups", COMMAND.ADD_REFRESH.name());
					i1.putParcelableArrayListExtra("listGroup", addGroupItem);	
					i1.putParcelableArrayListExtra("listGroup1", delGroupItem);
			        i1.setAction("com.renraro.swanmobile.GROUPMANAGER_CONTROL");
					this.startService(i1);
				}
			}
			if (IsDELListChanged()){
				//DELETING GROUP
				addGroupItem.clear();
				for (int i = 0; i < list2.size(); i++){
					GroupItem item = list2.get(i);
					if (item.Checked[0] == true)
						addGroupItem.add(list2.get(i));
				}
				
				delGroupItem.clear();
				for (int i = 0; i < list2.size(); i++){
					GroupItem item = list2.get(i);
					if (item.Checked[0] == false)
						delGroupItem.add(list2.get(i));
				}
				// The lists swap places here: listGroup carries the unchecked groups and
				// listGroup1 the checked ones.
				i1.putExtra("cmdGroups", COMMAND.DEL_REFRESH.name()); 
				i1.putParcelableArrayListExtra("listGroup", delGroupItem);
				i1.putParcelableArrayListExtra("listGroup1", addGroupItem);
		        i1.setAction("com.renraro.swanmobile.GROUPMANAGER_CONTROL");
				this.startService(i1);
			}
			
		}else {
			// With nothing changed, a full REFRESH is sent if the preference is on, which is the
			// default. Otherwise onBackPressed finds no changes and closes the screen.
			if (prefs.getBoolean("PREF_GROUPUPDATE_CHK_BOX", true)){
				i1.putExtra("cmdGroups", COMMAND.REFRESH.name());
			    i1.setAction("com.renraro.swanmobile.GROUPMANAGER_CONTROL");
				this.startService(i1);
			}
			else{
				onBackPressed();
			}
		}	
	}
}
