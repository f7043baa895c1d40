/*
 * Keys and defaults for the stored platform list. STORAGE_NAME names both the preference entry and
 * the secure-storage node, and the PLATFORMS_ fields are the JSON keys of each platform entry.
 */
package com.hcl.cloudtools.nodered.core.prefs;

import com.hcl.cloudtools.nodered.core.messages.Messages;

public class PreferenceConstants {

	public static final String STORAGE_NAME = "com.hcl.cloudtools.nodered.core.prefs";
	
	public static final String PLATFORMS_NAME = "name";
	public static final String PLATFORMS_URL = "url";
	public static final String PLATFORMS_ISDEFAULT = "isDefault";
	public static final String PLATFORMS_ISADMINENABLED = "isAdminEnabled";
	public static final String PLATFORMS_USER = "user";
	public static final String PLATFORMS_PWD = "pwd";
	
	/**
	 * Read from the localized messages bundle.
	 */
	public static final String PLATFORMS_DEFAULT_NAME = Messages.LOCALHOST;
	public static final String PLATFORMS_DEFAULT_URL = "http://localhost:1880";
	
}
