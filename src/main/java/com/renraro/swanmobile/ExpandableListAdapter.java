/*
 * Feeds an expandable list from a list of GroupParentItem groups, each holding GroupChildItem
 * members. Group rows show the name, a checkbox bound to the group's checked state, and a green or
 * red icon depending on whether the group has members. Child rows show a member name and open the
 * dialer on a long click. A checkbox change writes straight into the group object and posts a
 * message to a handler, which then calls notifyDataSetChanged so the rows are rebuilt after the
 * click handling has returned.
 */
package com.renraro.swanmobile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	/**
	 * Kept by reference; changes made by the caller or by the checkbox listener show after the
	 * next notifyDataSetChanged.
	 */
	private ArrayList<GroupParentItem> parents;

	private WeakReference<ExpandableListAdapter> mAdapter;

	private ExpandableListAdapter mExpandable;

	private checkChangeHandler mcheckChangeHandler;

	private static final int CHECK_CHANGED = 1;

	/**
	 * Regular layout inflater used to instantiate layouts based on XML definitions
	 */
	private LayoutInflater inflater;

	public ExpandableListAdapter(Context context, ArrayList<GroupParentItem> parents) {
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
		this.parents = parents;

		// The handler reaches the adapter only through this weak reference, so queued messages do
		// not keep it alive.
		mAdapter = new WeakReference<ExpandableListAdapter>(this);
		mExpandable = this;
		// The default Handler constructor binds to the current thread's Looper, so the adapter
		// must be built on a thread that has one, and refreshes run on that thread.
		mcheckChangeHandler = new checkChangeHandler(mAdapter);
	}

	/**
	 * Static so it holds no implicit outer reference; msg.obj is not read, and every CHECK_CHANGED
	 * refreshes the whole list.
	 */
	private static class checkChangeHandler extends Handler {
		private WeakReference<ExpandableListAdapter> mAdapter;

		public checkChangeHandler(WeakReference<ExpandableListAdapter> adapter) {
			mAdapter = adapter;
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case CHECK_CHANGED:

				if (mAdapter != null) {
					mAdapter.get().notifyDataSetChanged();
				}
			}

		}

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<GroupChildItem> childern = parents.get(groupPosition).getChildren();
		return childern.get(childPosition);

	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<GroupChildItem> childern = parents.get(groupPosition).getChildren();
		return childern.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return parents.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return parents.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {

		GroupChildItem item = parents.get(groupPosition).getChildren().get(childPosition);
		// Every call inflates a new row, so text and listener are always bound to this item and
		// nothing carries over from an earlier row.
		convertView = inflater.inflate(R.layout.group_item, parent, false);
		RelativeLayout rel_group_member = (RelativeLayout) convertView.findViewById(R.id.rel_group_member);
		TextView name = (TextView) convertView.findViewById(R.id.textGroupMember);
		name.setText(item.getName());
		rel_group_member.setOnLongClickListener(new ChildLongClickListener(item));

		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupParentItem group = parents.get(groupPosition);
		convertView = inflater.inflate(R.layout.group_list, parent, false);
		TextView name = (TextView) convertView.findViewById(R.id.textGroupHeader);
		name.setText(group.getName());
		((TextView) convertView.findViewById(R.id.textGroupHeader)).setTextColor(mContext.getResources().getColor(
				R.color.stt_focus));
		((TextView) convertView.findViewById(R.id.textGroupHeader)).setTextSize(22.0f);

		CheckBoxImageView mCheckBox = (CheckBoxImageView) convertView.findViewById(R.id.checkBox);
		mCheckBox.setChecked(group.isChecked());

		ImageView image = (ImageView) convertView.findViewById(R.id.imgGroupHeader);
		ArrayList<GroupChildItem> childeren = group.getChildren();
		// Green when the group has at least one member, red when it has none.
		if (childeren.size() != 0) {
			image.setImageResource(R.drawable.group_green);
		}
		else {
			image.setImageResource(R.drawable.group_red);
		}

		// Attached after setChecked on a freshly inflated view, so setting the initial state
		// cannot reach this listener.
		mCheckBox.setOnCheckedChangeListener(new CheckUpdateListener(group));

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	private final class CheckUpdateListener implements CheckBoxImageView.OnCheckedChangeListener {
		private final GroupParentItem parent;

		private CheckUpdateListener(GroupParentItem parent) {
			this.parent = parent;
		}

		@Override
		public void onCheckedChanged(View buttonView, final boolean isChecked) {

			// The model changes at once, while the refresh is queued so the list is rebuilt after
			// this callback, including the view that is firing it.
			parent.setChecked(isChecked);

			Message msg = new Message();
			msg.what = CHECK_CHANGED;
			msg.obj = parent;
			mcheckChangeHandler.sendMessage(msg);

		}
	}

	// opens the dialer with the child's phone number on long click
	private final class ChildLongClickListener implements View.OnLongClickListener {
		private final GroupChildItem child;

		private ChildLongClickListener(GroupChildItem child) {
			this.child = child;
		}

		@Override
		public boolean onLongClick(View v) {

			String number = child.getPhone();
			try {
				Intent call = new Intent(Intent.ACTION_DIAL);
				// A context that is not an Activity can start an activity only in a new task.
				call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				call.setData(Uri.parse("tel:" + number));
				try{
					mContext.startActivity(call);
					if (LogService.LOG_DEBUG){
						LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Calling progressing ...");
					}
				}
				catch (SecurityException ex){
					if (LogService.LOG_DEBUG){
						LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Calling failed due to missing permission");
					}
				}
			}
			catch (ActivityNotFoundException ex) {
				LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Call failed: " + ex.getMessage());
			}

			// Returning true consumes the long click, so no normal click follows.
			return true;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public boolean isEmpty() {
		// A null list counts as empty here.
		return parents == null || parents.isEmpty();
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

}
