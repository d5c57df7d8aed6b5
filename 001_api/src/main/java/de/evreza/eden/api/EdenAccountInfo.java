package de.evreza.eden.api;

/**
 * The account as the server describes it, filled reflectively like EdenPingInfo.
 */
public class EdenAccountInfo {

	private String email;
	private boolean verified;

	public String getEmail() {
		return email;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

}
