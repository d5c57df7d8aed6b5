/*
 * Read-only holder for two site URLs; no code here assigns its private fields, so they stay null
 * unless something sets them by reflection.
 */
package de.evreza.eden.api;

public class EdenPingInfo {

	private String mainSiteURL;
	private String accountCreationURL;
	
	public String getMainSiteURL() {
		return mainSiteURL;
	}
	
	public String getAccountCreationURL() {
		return accountCreationURL;
	}
 	
	
}
