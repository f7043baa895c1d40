/*
 * Saves and loads the list of Node-RED platforms. Each platform is written as a JSON object into
 * one plug-in preference string, while passwords are kept apart as a JSON array in Equinox secure
 * storage and linked to their platform by URL. Every lookup method calls getPreferences afresh, so
 * it sees the stored state rather than a cache.
 */
package com.hcl.cloudtools.nodered.core.prefs;

import com.hcl.cloudtools.nodered.core.Activator;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferencesManager {

	public PreferencesManager() {

	}

	/**
	 * Replaces the whole stored list with the given map. The secure node is cleared first, so a
	 * platform saved with an empty or null password loses any earlier one, and if no platform has
	 * a password nothing is written back to that node.
	 */
	public static void storePreferences(HashMap<String, PlatformData> platformDatas) {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		ISecurePreferences secureStore = SecurePreferencesFactory.getDefault().node(PreferenceConstants.STORAGE_NAME);
		secureStore.clear();
		
		if (store != null && secureStore != null) {
			JSONArray jsonArray = new JSONArray();
			JSONArray jsonArraySecure = new JSONArray();

			for (PlatformData  pd :platformDatas.values()) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put(PreferenceConstants.PLATFORMS_NAME, pd.getName());
				jsonObj.put(PreferenceConstants.PLATFORMS_ISDEFAULT, pd.isDefault());
				jsonObj.put(PreferenceConstants.PLATFORMS_URL, pd.getUrl());
				jsonObj.put(PreferenceConstants.PLATFORMS_ISADMINENABLED, pd.isAdminEnabled());
				jsonObj.put(PreferenceConstants.PLATFORMS_USER, pd.getUser());
				jsonArray.add(jsonObj);
				
				if (pd.getPwd() != null && !"".equals(pd.getPwd())) {
					JSONObject jsonObjSecure = new JSONObject();
					jsonObjSecure.put(PreferenceConstants.PLATFORMS_URL, pd.getUrl());
					jsonObjSecure.put(PreferenceConstants.PLATFORMS_PWD, pd.getPwd());
					jsonArraySecure.add(jsonObjSecure);
				}
			}
			
			store.setValue(PreferenceConstants.STORAGE_NAME, jsonArray.toString());
			
			//save passwords in secure storage
			if (!jsonArraySecure.isEmpty()) {
				try {
					// The final true asks secure storage to encrypt the value.
					secureStore.put(PreferenceConstants.STORAGE_NAME, jsonArraySecure.toString(), true);
				} catch (StorageException e) {
					// On failure the platforms are still saved, but without passwords.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sets the default, not the current, value of the preference, so it applies only until
	 * storePreferences writes a value. The default entry has no password and so touches no secure
	 * storage.
	 */
	public static void storeDefaultPreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		PlatformData pd = createDefaultPlatformData(); 

		if (store != null) {
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put(PreferenceConstants.PLATFORMS_NAME, pd.getName());
			jsonObj.put(PreferenceConstants.PLATFORMS_ISDEFAULT, pd.isDefault());
			jsonObj.put(PreferenceConstants.PLATFORMS_URL, pd.getUrl());
			jsonObj.put(PreferenceConstants.PLATFORMS_ISADMINENABLED, pd.isAdminEnabled());
			jsonObj.put(PreferenceConstants.PLATFORMS_USER, pd.getUser());
			jsonArray.add(jsonObj);

			store.setDefault(PreferenceConstants.STORAGE_NAME, jsonArray.toString());
		}
	}

	public static HashMap<String, PlatformData> getPreferences() {
		PlatformData pd;
		HashMap<String, PlatformData> platformDatas = new HashMap<String, PlatformData>();
		HashMap<String, String> urls_pwds = new HashMap<String, String>();
		
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		ISecurePreferences secureStore = 
				SecurePreferencesFactory.getDefault().node(PreferenceConstants.STORAGE_NAME);

		if (store != null && secureStore != null) {
			String str = "";
			JSONArray jsonArray;
			String strSecure ="";
			JSONArray jsonArraySecure;
			
			try {
				// read preferences and passwords from secure storage
				str = store.getString(PreferenceConstants.STORAGE_NAME);
				try {
					strSecure = secureStore.get(PreferenceConstants.STORAGE_NAME, "");
				} catch (StorageException e) {
					// The platforms are still read, without their passwords.
					e.printStackTrace();
				}
				
				if (strSecure != null && !strSecure.equals("")) {
					jsonArraySecure = JSONArray.parse(strSecure);
					for (Iterator iterator = jsonArraySecure.iterator(); iterator.hasNext();) {
						JSONObject jsonObjectSecure = (JSONObject) iterator.next();
						urls_pwds.put((String) jsonObjectSecure.get(PreferenceConstants.PLATFORMS_URL), 
								(String) jsonObjectSecure.get(PreferenceConstants.PLATFORMS_PWD));
					}
				}
				
				jsonArray = JSONArray.parse(str);
				if (jsonArray != null) {
					for (Iterator iterator = jsonArray.iterator(); iterator.hasNext();) {
						JSONObject jsonObject = (JSONObject) iterator.next();
						pd = new PlatformData();
						pd.setName((String) jsonObject.get(PreferenceConstants.PLATFORMS_NAME));
						pd.setUrl((String) jsonObject.get(PreferenceConstants.PLATFORMS_URL));
						pd.setDefault((Boolean) jsonObject.get(PreferenceConstants.PLATFORMS_ISDEFAULT));
						pd.setAdminEnabled((Boolean) jsonObject.get(PreferenceConstants.PLATFORMS_ISADMINENABLED));
						pd.setUser((String) jsonObject.get(PreferenceConstants.PLATFORMS_USER));
						// Starting from an empty string means a platform with no secure record
						// never holds a null password.
						pd.setPwd("");
						
						if (urls_pwds.containsKey(pd.getUrl())) {
							pd.setPwd(urls_pwds.get(pd.getUrl()));
						}
						
						platformDatas.put(pd.getName(), pd);
					}
				}
			} catch (IOException e1) {
				// After a parse failure, the map holds only the platforms read before it.
				e1.printStackTrace();
			}
		}
		
		return platformDatas;
	}
	
	/**
	 * The array length equals the number of distinct names, and its order follows HashMap
	 * iteration rather than the stored order.
	 */
	public static String[] getPlatformURLs() {
		String []platforms = null;
		HashMap<String, PlatformData> platformDatas = getPreferences();
		
		platforms = new String[platformDatas.size()];
		int i=0;
		for (PlatformData pd : platformDatas.values()) {
			platforms[i++] = pd.getUrl();
		}
		
		return platforms;
	}
	
	/**
	 * When several platforms are marked default, which one comes back depends on HashMap
	 * iteration; null is returned when none is marked.
	 */
	public static PlatformData getDefaultPlatform() {
		HashMap<String, PlatformData> platformDatas = getPreferences();
		for (PlatformData pd : platformDatas.values()) {
			if (pd.isDefault()) return pd;
		}
		
		return null;
	}
	
	/**
	 * Matches by exact string equality and returns null when no platform has that URL.
	 */
	public static PlatformData getPlatformDataByUrl(String url) {
		HashMap<String, PlatformData> platformDatas = getPreferences();
		for (PlatformData pd : platformDatas.values()) {
			if (pd.getUrl().equals(url)) return pd;
		}
		
		return null;
	}	
	
	/**
	 * With admin access off and an empty user, FlowsManager.getFlows requests no token for this
	 * platform.
	 */
	public static PlatformData createDefaultPlatformData() {
		PlatformData pd = new PlatformData();
		pd.setName(PreferenceConstants.PLATFORMS_DEFAULT_NAME);
		pd.setUrl(PreferenceConstants.PLATFORMS_DEFAULT_URL);
		pd.setDefault(true);
		pd.setAdminEnabled(false);
		pd.setUser("");
		pd.setPwd("");	
		
		return pd;
	}
	
}
