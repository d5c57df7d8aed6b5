/*
 * Lists operation outcomes, each paired with an HTTP-style numeric status code.
 */
package de.evreza.eden.api;

public enum EdenStatus {
	
	INTERNAL_ERROR(500),
	MAIL_ERROR(504),
	INSUFFICENT_DATA(400),
	UNAUTHORIZED(403),
	NO_SUCH_ITEM(404),
	ALREADY_EXISTS(409),
	OK(200),
	CREATED(202),
	;

	/**
	 * Set only by the constructor and read through code().
	 */
	int code;
	
	EdenStatus(int code) {
		this.code = code;
	}
	
	public int code() {return code;}
	
}
