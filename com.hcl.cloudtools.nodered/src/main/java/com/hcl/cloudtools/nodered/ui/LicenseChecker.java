/*
 * Asks the licensing service once whether this feature is licensed, then caches the answer in two
 * static flags.
 */
package com.hcl.cloudtools.nodered.ui;

public class LicenseChecker {

	private static boolean licensedChecked = false;
	private static boolean licensed = false;
	
	private static final String LICENSE_ID = "com.hcl.cloudtools.nodered.feature";
	private static final String LICENSE_VERSION_RANGE = "1.0.0";

	
	public static synchronized boolean isLicensed() {
		if (!licensedChecked) {
			// Set before the request, so later calls return the cached flag even if this request
			// threw.
			licensedChecked = true;
			int result = com.ibm.cic.licensing.common.core.LicenseChecker.requestLicense(Activator.getDefault(), LICENSE_ID,LICENSE_VERSION_RANGE);
	        switch (result){
	          // Only result code 0 grants the license. Any other code leaves licensed false.
	          case 0:
	            licensed = true;
	          break;          
	          default:
	            break;
	        } 
		}			
		return licensed;
	}

}
