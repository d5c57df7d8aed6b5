/*
 * Asks the server for its ping information and passes the result to the application, where a null
 * result is logged as offline. The step needs a connection the application already holds, such as
 * the one set by PrepareEdenConnectionStep.
 */
package de.evreza.eden.client.jfx.steps;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;

import de.evreza.eden.api.EdenPingInfo;
import de.evreza.eden.client.EdenClientConstants;
import de.evreza.eden.client.EdenConnection;
import de.evreza.eden.client.jfx.EdenClientApplication;

public class CheckServerOnlineStep implements StartupStep, EdenClientConstants {

	protected static Logger logger = System.getLogger(CheckServerOnlineStep.class.getPackageName());

	private EdenClientApplication parent;

	//-------------------------------------------------------------------
	public CheckServerOnlineStep(EdenClientApplication parent) {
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
			EdenConnection eden = parent.getEdenConnection();
			EdenPingInfo ping = eden.getInfo();
			logger.log(Level.INFO, "Eden server is {0}", ping!=null?"online":"offline");
			// Passed on even when null, so the application receives the offline result too.
			parent.setEdenPingInfo(ping);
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
		// Without a connection there is nothing to ping, so the step is skipped.
		return parent.getEdenConnection()!=null;
	}

}
