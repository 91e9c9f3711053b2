/*
 * Holds a user name and password; each getter takes a system code but returns the stored field
 * regardless of it.
 */
package com.fenvavia.sso.bean;

public class UserTicket {
	private String userName;
	private String password;

	public String getUserName(String systemCode) {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword(String systemCode) {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
