/*
 * Stand-in for the licensing client's check: no licence server can be reached from here, so every
 * request is refused.
 */
package com.ibm.cic.licensing.common.core;

import org.eclipse.core.runtime.Plugin;

public class LicenseChecker {

	public static final int LICENSE_REFUSED = 1;

	public static int requestLicense(Plugin plugin, String id, String versionRange) {
		return LICENSE_REFUSED;
	}
}
