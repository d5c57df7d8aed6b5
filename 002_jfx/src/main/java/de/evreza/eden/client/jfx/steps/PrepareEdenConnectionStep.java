/*
 * Creates the application's server connection from the server and app name given to the
 * constructor, and registers it with the application. The other steps in this package that use the
 * connection read it from the application afterwards.
 */
package de.evreza.eden.client.jfx.steps;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;

import de.evreza.eden.client.EdenClientConstants;
import de.evreza.eden.client.EdenConnection;
import de.evreza.eden.client.jfx.EdenClientApplication;

public class PrepareEdenConnectionStep implements StartupStep, EdenClientConstants {

	protected static Logger logger = System.getLogger(PrepareEdenConnectionStep.class.getPackageName());

	private EdenClientApplication parent;
	private String appName;
	private String edenServer;

	//-------------------------------------------------------------------
	public PrepareEdenConnectionStep(EdenClientApplication parent, String appName, String edenServer) {
		this.parent = parent;
		this.appName= appName;
		this.edenServer = edenServer;
	}

	//-------------------------------------------------------------------
	/**
	 * @see de.evreza.eden.client.jfx.steps.StartupStep#run()
	 */
	@Override
	public void run() {
		logger.log(Level.TRACE, "ENTER {0}", getClass().getSimpleName());
		try {
			// The version comes from the system property project.version; if it is unset, the
			// fixed text "NO VERSION INFO" is sent instead.
			EdenConnection eden = new EdenConnection(edenServer, 5000, appName, System.getProperty("project.version", "NO VERSION INFO"));
			parent.setEdenConnection(eden);
			logger.log(Level.INFO, "Prepared connection {0}", eden);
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
		// No precondition: this step creates the connection that other steps test for.
		return true;
	}

}
