package de.evreza.eden.client;

import de.evreza.eden.api.EdenStatus;

/**
 * The Eden server refused a call, or could not be reached.
 */
public class EdenAPIException extends Exception {

	private EdenStatus status;

	//-------------------------------------------------------------------
	public EdenAPIException(EdenStatus status, String message) {
		super(message);
		this.status = status;
	}

	//-------------------------------------------------------------------
	public EdenStatus getStatus() {
		return status;
	}

}
