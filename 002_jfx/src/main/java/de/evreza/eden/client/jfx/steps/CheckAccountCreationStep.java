/*
 * Offers account setup once at startup and remembers in the settings whether the question has been
 * settled. canRun() must be called before run(), because canRun() fills the service field that
 * run() reads. run() checks the stored flag and, if the question is still open, calls
 * askAccountCreation(). That method blocks in showDialog() until the JavaFX thread reports how the
 * dialog was closed, then logs in, installs a fallback authenticator, or only records the answer.
 */
package de.evreza.eden.client.jfx.steps;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;

import com.gluonhq.attach.settings.SettingsService;
import com.gluonhq.attach.util.Services;

import de.evreza.eden.api.EdenAccountInfo;
import de.evreza.eden.client.EdenClientConstants;
import de.evreza.eden.client.jfx.AccountCreationDialog;
import de.evreza.eden.client.jfx.AskForPasswordAuthenticator;
import de.evreza.eden.client.jfx.EdenClientApplication;
import de.evreza.eden.client.jfx.VerificationCodeDialog;

import javafx.application.Platform;

import org.prelle.javafx.CloseType;

public class CheckAccountCreationStep implements StartupStep, EdenClientConstants {

	/**
	 * Settings key whose value decides whether run() shows the dialog again on later startups.
	 */
	private static final String CFG_ALREADY_ASKED_ACCOUNT = "eden.askedAccount";

	protected static Logger logger = System.getLogger(CheckAccountCreationStep.class.getPackageName());

	private EdenClientApplication parent;
	private SettingsService service;
	/**
	 * Written on the JavaFX thread in showDialog() and read by the waiting thread; null means the
	 * dialog has not been closed yet.
	 */
	private CloseType userAction;

	//-------------------------------------------------------------------
	public CheckAccountCreationStep(EdenClientApplication parent) {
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
			logger.log(Level.INFO, "CFG_ALREADY_ASKED_ACCOUNT = "+service.retrieve(CFG_ALREADY_ASKED_ACCOUNT));
			// Uses Boolean.parseBoolean, so only "true" in any letter case suppresses the dialog:
			// a stored "TRUE" skips it, while "yes" or a missing key asks again.
			boolean needToAsk = service.retrieve(CFG_ALREADY_ASKED_ACCOUNT)==null || ( Boolean.parseBoolean(service.retrieve(CFG_ALREADY_ASKED_ACCOUNT))==false);
			logger.log(Level.INFO, "Need to ask = "+needToAsk);
			if (needToAsk) {
				askAccountCreation();
				logger.log(Level.INFO, "Done asking");
			}
		} finally {
			logger.log(Level.TRACE, "LEAVE {0}", getClass().getSimpleName());
		}
	}

	//-------------------------------------------------------------------
	private boolean askAccountCreation() {
		AccountCreationDialog dialog = new AccountCreationDialog(parent.getEdenConnection());
		CloseType closed = showDialog(dialog);
		// Built before the close type is known and used by both the YES and APPLY branches; its
		// callback saves any credentials it receives.
		AskForPasswordAuthenticator interactiveAuth = new AskForPasswordAuthenticator(()->parent.getEdenConnection(), (login, pass)->{
			writeEdenCredentials(login, pass);
		}, parent.getSecurityDialogImage());
		logger.log(Level.INFO, "Thread "+Thread.currentThread()+"  isFX="+Platform.isFxApplicationThread());
		// YES means a new account: the code logs in, saves the credentials and the flag, and then
		// asks for the verification code.
		if (closed==CloseType.YES) {
			logger.log(Level.INFO, "User wants to create an account");
			EdenAccountInfo account = dialog.getAccountInfo();
			/// Login
			parent.getEdenConnection().login(dialog.getLogin(), dialog.getPassword(), interactiveAuth);
			writeEdenCredentials(dialog.getLogin(), dialog.getPassword());
			// Stored only after login() returns, so if login throws, the flag stays unset and the
			// user is asked again on the next startup.
			service.store(CFG_ALREADY_ASKED_ACCOUNT, "true");
			/// Show code input dialog
			VerificationCodeDialog vDialog = new VerificationCodeDialog(account.getEmail(), parent.getEdenConnection(), 4);
			closed = parent.showAndWait(vDialog);
			// The close type of the code dialog is only logged; the method returns true either
			// way.
			if (closed==CloseType.APPLY) {
				logger.log(Level.INFO, "Entered verification code");
			}
			return true;
		} else if (closed==CloseType.APPLY) {
			logger.log(Level.INFO, "User already has an account");
			
			// An existing account does no login here; it only attaches the interactive
			// authenticator as the connection authenticator's fallback.
			parent.getEdenConnection().getAuthenticator().setInteractiveFallback(interactiveAuth);
			writeEdenCredentials(dialog.getLogin(), dialog.getPassword());
			service.store(CFG_ALREADY_ASKED_ACCOUNT, "true");
			return true;
			
		} else if (closed==CloseType.NO) {
			// Only NO records the flag; the final else branch, such as a dialog dismissed another
			// way, leaves it unset so the question comes back next time.
			service.store(CFG_ALREADY_ASKED_ACCOUNT, "true");
			logger.log(Level.INFO, "User does not want create an account");
			return false;
		} else {
			logger.log(Level.INFO, "User does not want create an account");
			return false;
		}
	}

	//-------------------------------------------------------------------
	private CloseType showDialog(AccountCreationDialog dialog) {
		// The lock is held while scheduling, so the FX task's inner synchronized block cannot
		// notify until wait() releases the monitor, and the signal cannot be lost.
		synchronized (dialog) {
			Platform.runLater(()->{
				userAction = parent.showAndWait(dialog);
				synchronized (dialog) {
					dialog.notify();
				}
			});
			try {
				logger.log(Level.WARNING, "Waiting started in "+Thread.currentThread());
				// The loop re-checks the field to absorb spurious wakeups. It must not run on the
				// JavaFX thread, which would then never execute the scheduled task.
				while (userAction==null)
					dialog.wait();
				logger.log(Level.WARNING, "Waiting ended with "+userAction);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt status; userAction may still be null when returned.
				Thread.currentThread().interrupt();
			}
		}
		return userAction ;
	}

	//-------------------------------------------------------------------
	private void writeEdenCredentials(String user, String pass) {
		// Looks the service up again rather than using the field; Optional.get() throws if no
		// SettingsService exists.
		SettingsService service =  Services.get(SettingsService.class).get();
		service.store("eden.user", user);
		service.store("eden.pass", pass);
	}

	//-------------------------------------------------------------------
	/**
	 * @see de.evreza.eden.client.jfx.steps.StartupStep#canRun()
	 */
	@Override
	public boolean canRun() {
		// Sets the field that run() depends on.
		service = Services.get(SettingsService.class).orElse(null);
		if (service==null) {
			logger.log(Level.ERROR, "No SettingService available");
			return false;
		}
		
		if (parent.isOffline()) {
			logger.log(Level.WARNING,"Server is offline - don't offer account creation");
			return false;
		}
		
		return true;
	}

}
