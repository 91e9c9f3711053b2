/*
 * Holds the outcome of one SSO login as plain strings plus a role table; it has no logic of its
 * own and is filled through its setters, in the tests by LoginTicketManager from the server's XML
 * answer.
 */
package com.fenvavia.sso.services.beans;

import java.util.Hashtable;

public class LoginTicket {
	/**
	 * The whole response text as received, XML prolog included, as the test shows by comparing it
	 * with the formatted answer.
	 */
	private String loginTicket;
	private String beginDate;
	private String endDate;
	private String userUniqueID;
	private String userName;
	private String departCode;
	private String departName;
	/**
	 * Raw Hashtable keyed by role code with the role name as value, for example admin to Admin.
	 */
	private Hashtable roles;

	public String getLoginTicket() {
		return loginTicket;
	}

	public void setLoginTicket(String loginTicket) {
		this.loginTicket = loginTicket;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getUserUniqueID() {
		return userUniqueID;
	}

	public void setUserUniqueID(String userUniqueID) {
		this.userUniqueID = userUniqueID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDepartCode() {
		return departCode;
	}

	public void setDepartCode(String departCode) {
		this.departCode = departCode;
	}

	public String getDepartName() {
		return departName;
	}

	public void setDepartName(String departName) {
		this.departName = departName;
	}

	public Hashtable getRoles() {
		return roles;
	}

	public void setRoles(Hashtable roles) {
		this.roles = roles;
	}
}
