package com.gluonhq.attach.settings;

/**
 * Stand-in for Gluon Attach's settings service, which is not served here: named values kept
 * across runs.
 */
public interface SettingsService {

	public String retrieve(String key);

	public void store(String key, String value);

}
