/*
 * Starts the character provider's synchronization when the application is online and has an
 * account. canRun() requires a connection, online state and account info. run() checks the offline
 * state once more before starting the provider.
 */
package de.evreza.eden.client.jfx.steps;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;

import de.evreza.character.CharacterHandle;
import de.evreza.character.CharacterProviderLoader;
import de.evreza.eden.client.EdenClientConstants;
import de.evreza.eden.client.RemoteAndLocalCharacterProvider;
import de.evreza.eden.client.jfx.EdenClientApplication;

public class SynchronizeCharactersStep implements StartupStep, EdenClientConstants {

	protected static Logger logger = System.getLogger(SynchronizeCharactersStep.class.getPackageName());

	private EdenClientApplication parent;

	//-------------------------------------------------------------------
	public SynchronizeCharactersStep(EdenClientApplication parent) {
		this.parent = parent;
	}

	//-------------------------------------------------------------------
	/**
	 * @see de.evreza.eden.client.jfx.steps.StartupStep#run()
	 */
	@Override
	public void run() {
		logger.log(Level.TRACE, "ENTER {0}", getClass().getSimpleName());
		try {
			// Re-checked here because the online state may differ from the time canRun() was
			// evaluated.
			if (parent.isOffline()) {
				logger.log(Level.DEBUG, "Offline - don't synchronize");
				return;
			}
			// Unchecked cast: any other provider type causes a ClassCastException when it is
			// assigned.
			RemoteAndLocalCharacterProvider<CharacterHandle> prov = (RemoteAndLocalCharacterProvider<CharacterHandle>) CharacterProviderLoader.getCharacterProvider();
			// If no provider is loaded, nothing is started.
			if (prov!=null)
				prov.start();
		} finally {
			logger.log(Level.TRACE, "LEAVE {0}", getClass().getSimpleName());
		}
	}

	//-------------------------------------------------------------------
	/**
	 * @see de.evreza.eden.client.jfx.steps.StartupStep#canRun()
	 */
	@Override
	public boolean canRun() {
		// All three conditions must hold; a missing account info alone skips synchronization.
		return parent.getEdenConnection()!=null && !parent.isOffline() && parent.getAccountInfo()!=null;
	}

}
