/*
 * Called by the Eclipse preferences runtime to register the single localhost platform as the
 * default platform list.
 */
package com.hcl.cloudtools.nodered.core.prefs;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	public PreferenceInitializer() {
		super();
	}

	@Override
	public void initializeDefaultPreferences() {
		PreferencesManager.storeDefaultPreferences();
	}

}
