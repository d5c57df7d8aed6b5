/*
 * Makes sure the logged-in account is verified at startup. canRun() requires an online server, a
 * SettingsService, a connection and account info, and it only warns when no login is stored. run()
 * asks the server to start verification for an unverified account, then shows the code dialog on
 * the JavaFX thread without waiting for it. The dialog's result updates the account's verified
 * state and hands the account info back to the application.
 */
package de.evreza.eden.client.jfx.steps;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;

import com.gluonhq.attach.settings.SettingsService;
import com.gluonhq.attach.util.Services;

import de.evreza.eden.api.EdenAccountInfo;
import de.evreza.eden.client.EdenAPIException;
import de.evreza.eden.client.EdenClientConstants;
import de.evreza.eden.client.EdenConnection;
import de.evreza.eden.client.jfx.EdenClientApplication;
import de.evreza.eden.client.jfx.VerificationCodeDialog;

import javafx.application.Platform;

import org.prelle.javafx.AlertManager;
import org.prelle.javafx.CloseType;

public class VerifyPlayerStep implements StartupStep, EdenClientConstants {

	protected static Logger logger = System.getLogger(VerifyPlayerStep.class.getPackageName());

	private EdenClientApplication parent;
	private SettingsService service;

	//-------------------------------------------------------------------
	public VerifyPlayerStep(EdenClientApplication parent) {
		this.parent = parent;
	}

	//-------------------------------------------------------------------
	private String[] readEdenCredentials() {
		// Either value is null when the key was never stored; index 0 is the user and index 1 the
		// password.
		String user = service.retrieve("eden.user");
		String pass = service.retrieve("eden.pass");
		
		return new String[] {user,pass};
	}

	//-------------------------------------------------------------------
	private void writeEdenCredentials(String user, String pass) {
		SettingsService service =  Services.get(SettingsService.class).get();
		service.store("eden.user", user);
		service.store("eden.pass", pass);
	}

	//-------------------------------------------------------------------
	/**
	 * @see de.evreza.eden.client.jfx.steps.StartupStep#run()
	 */
	@Override
	public void run() {
		logger.log(Level.TRACE, "ENTER {0}", getClass().getSimpleName());
		try {
			EdenAccountInfo info = parent.getAccountInfo();
			// Relies on canRun() having confirmed that account info is not null.
			if (!info.isVerified()) {
				EdenConnection eden = parent.getEdenConnection();
				logger.log(Level.INFO, "Account not verified yet - request verifcation from server");
				try {
					eden.requestAccountVerification();
				} catch (EdenAPIException e) {
					logger.log(Level.ERROR, "Failed to log into server ", e);
					// If the request fails, the dialog is not shown and the account stays
					// unverified.
					return;
				}

				/// Show code input dialog
				VerificationCodeDialog dialog = new VerificationCodeDialog(parent.getAccountInfo().getEmail(), eden, 4);
				// Queued on the FX thread, so run() returns before the user answers and later
				// steps do not wait for verification.
				Platform.runLater(() -> {
					CloseType close = AlertManager.showAlertAndCall(dialog);
					logger.log(Level.INFO, "Closed {0}", close);
					// Only OK or YES count as success; any other close type, such as a cancel,
					// stores verified=false.
					if (close == CloseType.OK || close == CloseType.YES) {
						logger.log(Level.INFO, "Verification successful");
						info.setVerified(true);
						parent.setAccountInfo(info);
					} else {
						logger.log(Level.INFO, "Verification failed");
						info.setVerified(false);
						parent.setAccountInfo(info);
					}
				});
			}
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
		if (parent.isOffline()) {
			logger.log(Level.INFO, "No verification attempt, since server could not be contacted");
			return false;
		}
		// Fills the field that readEdenCredentials() and run() use.
		service = Services.get(SettingsService.class).orElse(null);
		if (service==null) {
			logger.log(Level.ERROR, "No SettingService available");
			return false;
		}
		
		String login = readEdenCredentials()[0];
		if (login==null) {
			// A missing login is only logged and does not stop the step.
			logger.log(Level.WARNING,"No login configured");
		}
		logger.log(Level.INFO, "parent.getEdenConnection = "+parent.getEdenConnection());
		logger.log(Level.INFO, "parent.getAccountInfo = "+parent.getAccountInfo());
		return parent.getEdenConnection()!=null && parent.getAccountInfo()!=null;
	}

}
