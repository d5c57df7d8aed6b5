/*
 * Synchronizes by file name only. start lists the regular files in the folder and the names the
 * server reports, then uploads each name missing on the server and downloads each name missing
 * locally. A name present on both sides is left alone, whatever either copy holds. The first I/O
 * or server failure stops the pass and is logged.
 */
package de.evreza.eden.client;

import java.io.IOException;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import de.evreza.character.CharacterHandle;

/**
 * Keeps the user's characters in a local folder, one file each, and on the Eden server.
 */
public class RemoteAndLocalCharacterProvider<C extends CharacterHandle> {

	private final static Logger logger = System.getLogger(RemoteAndLocalCharacterProvider.class.getPackageName());

	private EdenConnection eden;
	private Path folder;

	//-------------------------------------------------------------------
	public RemoteAndLocalCharacterProvider(EdenConnection eden, Path folder) {
		this.eden = eden;
		this.folder = folder;
	}

	//-------------------------------------------------------------------
	/**
	 * Uploads the characters that only the folder holds and downloads those that only the
	 * server holds.
	 */
	public void start() {
		// The folder is created when missing, and the try closes the listing stream.
		try (Stream<Path> files = Files.list(Files.createDirectories(folder))) {
			List<String> local = files.filter(Files::isRegularFile).map(file -> file.getFileName().toString()).collect(Collectors.toList());
			List<String> remote = eden.listCharacters();
			for (String name : local) {
				if (!remote.contains(name)) {
					logger.log(Level.INFO, "Upload character {0}", name);
					eden.storeCharacter(name, Files.readAllBytes(folder.resolve(name)));
				}
			}
			for (String name : remote) {
				if (!local.contains(name)) {
					logger.log(Level.INFO, "Download character {0}", name);
					Files.write(folder.resolve(name), eden.getCharacter(name));
				}
			}
		} catch (IOException | EdenAPIException e) {
			logger.log(Level.ERROR, "Synchronizing characters failed", e);
		}
	}

}
