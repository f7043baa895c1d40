/*
 * Fills the public static String fields below with user-interface texts from a properties bundle,
 * through Eclipse's NLS support. A static block runs when the class is first used, and NLS assigns
 * each field the value of the bundle key with the same name. Other classes then read the fields
 * directly, and some, such as the duplicate-name texts, pass them to NLS.bind to insert values.
 */
package com.hcl.cloudtools.nodered.messages;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	/**
	 * The bundle is found from this base name, so messages.properties and its locale variants must
	 * stay in this package under that name.
	 */
	private static final String BUNDLE_NAME = "com.hcl.cloudtools.nodered.messages.messages"; //$NON-NLS-1$

	/**
	 * Each field must remain public, static and non-final so NLS can set it by reflection. Its
	 * name is also its key, so renaming a field means renaming the matching key in every
	 * properties file.
	 */
	public static String ADMIN_LBL;
	public static String ADMIN_ENABLED;
	public static String ADMIN_USER;
	public static String ADMIN_PWD;
	
	public static String EXPLORER_JOB;
	public static String INVALID_URL_DEFINED;
	public static String INVALID_URL_DEFINED2;
	public static String FLOWS_LOC;
	public static String LINK_TXT;
	public static String LINK_TO_PREF;
	public static String NO_URLS_DEFINED;
	public static String PLATFORM_PREFERENCES_DESC;

/*Platform Preferences Page fields */

	public static String PLATFORM_PREFERENCES_MESSAGE;

	

	/*New Platform Dialog messages*/
	public static String PLATFORM_DIALOG_TITLE;
	public static String PLATFORM_DIALOG_MESSAGE;
	public static String PLATFORM_NEW_NAME;
	public static String PLATFORM_NEW_URL;
	
	/* Preferences Platform Tab */
	public static String PLATFORM_PREFERENCES_COLUMN1_NAME;
	public static String PLATFORM_PREFERENCES_COLUMN2_NAME;
	public static String PLATFORM_PREFERENCES_COLUMN3_NAME;

	/* Preferences Platform Tab Buttons */
	public static String PLATFORM_ADD_BTN_TXT;
	public static String PLATFORM_EDIT_BTN_TXT;
	
	/* Preferences Platform tab server fields */
	public static String PLATFORM_ERROR;
	public static String PLATFORM_SUCCESS;
	public static String PLATFORM_SERVER_LBL;
	public static String PLATFORM_SERVER_START;
	public static String PLATFORM_SERVER_STARTING;
	public static String PLATFORM_SERVER_STARTING_TASK;
	public static String PLATFORM_SERVER_STARTING_FAILED;
	public static String PLATFORM_SERVER_STARTED;
	public static String PLATFORM_SERVER_RUNNING;
	public static String PLATFORM_REMOVE_BTN_TXT;
	public static String PLATFORM_SET_DEFAULT_BTN_TXT;
	
	/*
	 * Preferences Platform Tab Test connection
	 */
	public static String PLATFORM_TEST_CONN_BTN_TXT;
	public static String PLATFORM_TEST_CONN_TKN_ERR;
	public static String PLATFORM_TEST_CONN_FLOWS_ERR;
	public static String PLATFORM_TEST_CONN_SUCCESS;
	public static String PLATFORM_TEST_CONNECTION_JOB;
	
	/* Preferences Platform Tab default platform */
	public static String PLATFORM_DEFAULT_YES;
	public static String PLATFORM_DEFAULT_NO;
	public static String PLATFORM_DEFAULT_ERR;
	
	/*
	 * Add or Edit Platform Dialog Errors
	 */
	public static String PLATFORM_ENTER_NAME_ERR;
	public static String PLATFORM_ENTER_URL_ERR;
	public static String PLATFORM_URL_INVALID_ERR;
	public static String PLATFORM_URL_INVALID_PROTOCOL_ERR;
	/**
	 * The add/edit dialog fills this text and the next one through NLS.bind: this one gets the
	 * clashing platform name, and PLATFORM_DUP_URL gets the clashing URL.
	 */
	public static String PLATFORM_DUP_NAME;
	public static String PLATFORM_DUP_URL;
	
	public static String PLATFORM_GROUP2_TITLE;
	public static String REFRESH_TXT;
	public static String REFRESH_TOOL_TIP;
	public static String UNLICENSED_FUNCTION_ERROR_MESSAGE;
	public static String VIEW_VALIDATE_URL_JOB;
	
	static {
		// Static initialization happens before any field can be read, so callers never see the
		// fields before they are loaded.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Only the static fields are used, so the class is never instantiated.
	 */
	private Messages() {
	}
}
