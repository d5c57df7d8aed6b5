package de.evreza.eden.client;

public interface InteractiveAuthenticator {

	/**
	 * @return {user, password}, or null when the user cancelled
	 */
	public String[] requestCredentials();

}
