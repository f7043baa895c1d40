/*
 * Stores name-keyed platform maps through PreferencesManager and reads them back, checking the
 * default platform, the lookups by URL and the passwords. With the storage key reset, reading
 * gives a single built-in local platform. The last test makes the secure storage unreadable and
 * checks that the platforms still load, with an empty password.
 */
package com.hcl.cloudtools.nodered.core.prefs;

import static com.hcl.cloudtools.nodered.ui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hcl.cloudtools.nodered.core.Activator;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class PreferencesManagerTest {

	@Test
	void initializerGivesTheLocalDefaultUntilPlatformsAreSaved() {
		// Resetting the key drops any platforms saved by other tests, so the values read next come
		// from the preference defaults.
		Activator.getDefault().getPreferenceStore().setToDefault(PreferenceConstants.STORAGE_NAME);

		PlatformData pd = PreferencesManager.getDefaultPlatform();
		assertEquals("Local Node-RED", pd.getName());
		assertEquals("http://localhost:1880", pd.getUrl());
		assertFalse(pd.isAdminEnabled());
		// The single local entry is both the whole map and the default platform.
		assertEquals(1, PreferencesManager.getPreferences().size());
	}

	@Test
	void platformsAndPasswordsAreStoredAndJoinedByUrl() {
		// "secured" is flagged default and carries USER and PASSWORD; "open" has admin off and
		// empty credentials.
		PreferencesManager.storePreferences(platforms(platform("open", OPEN_URL, false, false), platform("secured", SECURED_URL, true, true)));

		HashMap<String, PlatformData> read = PreferencesManager.getPreferences();
		assertEquals(2, read.size());
		assertEquals(PASSWORD, read.get("secured").getPwd());
		assertEquals(USER, read.get("secured").getUser());
		// A platform without admin reads back an empty password, not null.
		assertEquals("", read.get("open").getPwd());
		assertEquals("secured", PreferencesManager.getDefaultPlatform().getName());
		assertTrue(PreferencesManager.getPlatformDataByUrl(OPEN_URL).getName().equals("open"));
		// An unknown URL gives null rather than an exception.
		assertNull(PreferencesManager.getPlatformDataByUrl(CLOSED_URL));
		String[] urls = PreferencesManager.getPlatformURLs();
		// Sorted first, because the order of the returned URLs follows the map and is not fixed.
		Arrays.sort(urls);
		assertArrayEquals(new String[] { OPEN_URL, SECURED_URL }, urls);

		PlatformData secured = read.get("secured");
		// Storing an empty password must replace the one stored before, not keep it.
		secured.setPwd("");
		PreferencesManager.storePreferences(platforms(secured));
		assertEquals("", PreferencesManager.getPlatformDataByUrl(SECURED_URL).getPwd());
	}

	@Test
	void platformsAreReadWhenTheirPasswordsCannotBe() throws Exception {
		PreferencesManager.storePreferences(platforms(platform("open", OPEN_URL, false, false), platform("secured", SECURED_URL, true, true)));
		// Passwords put under another master password, which the default storage cannot decrypt. This
		// bundle does not require the secure storage bundle, so its API is reached through that bundle.
		Bundle security = Platform.getBundle("org.eclipse.equinox.security");
		Class<?> securePreferences = security.loadClass("org.eclipse.equinox.security.storage.ISecurePreferences");
		Object hint = security.loadClass("org.eclipse.equinox.security.storage.provider.IProviderHints").getField("DEFAULT_PASSWORD").get(null);
		Object root = security.loadClass("org.eclipse.equinox.security.storage.SecurePreferencesFactory").getMethod("open", URL.class, Map.class)
				.invoke(null, null, Map.of(hint, new PBEKeySpec("other".toCharArray())));
		Object node = securePreferences.getMethod("node", String.class).invoke(root, PreferenceConstants.STORAGE_NAME);
		// The true flag stores "[]" encrypted under the other password, at the same node and key
		// the manager reads.
		securePreferences.getMethod("put", String.class, String.class, boolean.class).invoke(node, PreferenceConstants.STORAGE_NAME, "[]", true);

		HashMap<String, PlatformData> read = PreferencesManager.getPreferences();
		// Cleared right after the read and before the asserts, so a failing assert does not leave
		// the undecryptable entry for later tests.
		securePreferences.getMethod("clear").invoke(node);
		assertEquals(2, read.size());
		// The secured platform is still returned, with an empty password in place of the one that
		// could not be decrypted.
		assertEquals("", read.get("secured").getPwd());
	}
}
