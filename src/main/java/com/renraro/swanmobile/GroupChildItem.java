package com.renraro.swanmobile;

/**
 * One member row of the group list: the member's name and phone number.
 */
public class GroupChildItem {

	private String name;
	private String phone;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
