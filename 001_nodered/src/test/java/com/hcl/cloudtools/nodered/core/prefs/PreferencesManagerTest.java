package com.hcl.cloudtools.nodered.core.prefs;

import static com.hcl.cloudtools.nodered.ui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hcl.cloudtools.nodered.core.Activator;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class PreferencesManagerTest {

	@Test
	void initializerGivesTheLocalDefaultUntilPlatformsAreSaved() {
		Activator.getDefault().getPreferenceStore().setToDefault(PreferenceConstants.STORAGE_NAME);

		PlatformData pd = PreferencesManager.getDefaultPlatform();
		assertEquals("Local Node-RED", pd.getName());
		assertEquals("http://localhost:1880", pd.getUrl());
		assertFalse(pd.isAdminEnabled());
		assertEquals(1, PreferencesManager.getPreferences().size());
	}

	@Test
	void platformsAndPasswordsAreStoredAndJoinedByUrl() {
		PreferencesManager.storePreferences(platforms(platform("open", OPEN_URL, false, false), platform("secured", SECURED_URL, true, true)));

		HashMap<String, PlatformData> read = PreferencesManager.getPreferences();
		assertEquals(2, read.size());
		assertEquals(PASSWORD, read.get("secured").getPwd());
		assertEquals(USER, read.get("secured").getUser());
		assertEquals("", read.get("open").getPwd());
		assertEquals("secured", PreferencesManager.getDefaultPlatform().getName());
		assertTrue(PreferencesManager.getPlatformDataByUrl(OPEN_URL).getName().equals("open"));
		assertNull(PreferencesManager.getPlatformDataByUrl(CLOSED_URL));
		String[] urls = PreferencesManager.getPlatformURLs();
		Arrays.sort(urls);
		assertArrayEquals(new String[] { OPEN_URL, SECURED_URL }, urls);

		PlatformData secured = read.get("secured");
		secured.setPwd("");
		PreferencesManager.storePreferences(platforms(secured));
		assertEquals("", PreferencesManager.getPlatformDataByUrl(SECURED_URL).getPwd());
	}
}
