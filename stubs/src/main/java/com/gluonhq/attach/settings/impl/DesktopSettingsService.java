/*
 * Each retrieve rereads the whole file, and each store rereads, changes and rewrites it, creating
 * missing folders. I/O failures surface as UncheckedIOException.
 */
package com.gluonhq.attach.settings.impl;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import com.gluonhq.attach.settings.SettingsService;

/**
 * Stand-in for Gluon Attach's desktop settings service, found by Services.get(..) through this
 * class name: keeps the settings in a properties file under the user's home.
 */
public class DesktopSettingsService implements SettingsService {

	private Path file = Path.of(System.getProperty("user.home"), ".eden", "settings.properties");

	//-------------------------------------------------------------------
	private Properties load() {
		Properties props = new Properties();
		if (Files.exists(file)) {
			try (Reader in = Files.newBufferedReader(file)) {
				props.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return props;
	}

	//-------------------------------------------------------------------
	@Override
	public synchronized String retrieve(String key) {
		return load().getProperty(key);
	}

	//-------------------------------------------------------------------
	@Override
	public synchronized void store(String key, String value) {
		Properties props = load();
		props.setProperty(key, value);
		try {
			Files.createDirectories(file.getParent());
			try (Writer out = Files.newBufferedWriter(file)) {
				props.store(out, null);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
