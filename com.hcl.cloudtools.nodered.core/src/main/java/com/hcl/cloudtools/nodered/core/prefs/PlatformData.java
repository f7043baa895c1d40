/*
 * Holds one platform's settings, filled field by field through setters with no checks, so each
 * string stays null until set and both flags start false.
 */
package com.hcl.cloudtools.nodered.core.prefs;

/**
 * One Node-RED platform: its name, URL, whether it is the default and its admin credentials.
 */
public class PlatformData {

	private String name;
	private String url;
	/**
	 * Starts false, so a new instance is not the default platform until setDefault(true) is called
	 * on it.
	 */
	private boolean isDefault;
	private boolean adminEnabled;
	/**
	 * Stays null until set; the tests' platform helper stores empty strings here and in pwd when
	 * admin is off, not null.
	 */
	private String user;
	private String pwd;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public boolean isAdminEnabled() {
		return adminEnabled;
	}

	public void setAdminEnabled(boolean adminEnabled) {
		this.adminEnabled = adminEnabled;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
}
