package com.renraro.swanmobile;

import java.util.ArrayList;

/**
 * One group row of the group list: the group's name, its check box state and its member rows.
 */
public class GroupParentItem {

	private String name;
	private boolean checked;
	private ArrayList<GroupChildItem> children = new ArrayList<GroupChildItem>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public ArrayList<GroupChildItem> getChildren() {
		return children;
	}

	public void setChildren(ArrayList<GroupChildItem> children) {
		this.children = children;
	}
}
