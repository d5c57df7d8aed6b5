/*
 * Asks the user for Eden login credentials through a LoginDialog, prefilled from the "eden.user"
 * and "eden.pass" settings, and returns them as a two-element array, or null on cancel or
 * interrupt. The dialog has to run on the JavaFX application thread. A call from any other thread
 * posts it with Platform.runLater and then blocks on the connection object's monitor until the
 * posted runnable sets dialogClosed and notifies. On OK the entered values go to credentialsWriter
 * before they are returned.
 */
package de.evreza.eden.client.jfx;

import com.gluonhq.attach.settings.SettingsService;
import com.gluonhq.attach.util.Services;

import de.evreza.eden.client.EdenConnection;
import de.evreza.eden.client.InteractiveAuthenticator;

import java.lang.System.Logger.Level;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.image.Image;

import org.prelle.javafx.CloseType;
import org.prelle.javafx.FlexibleApplication;

public class AskForPasswordAuthenticator implements InteractiveAuthenticator {
	
	protected static System.Logger logger = System.getLogger(EdenClientApplication.class.getPackageName());
	
	private Supplier<EdenConnection> supplier;
	private BiConsumer<String,String> credentialsWriter;
	private Image image;
	
	/**
	 * Written by the dialog runnable and read by requestCredentials after the runnable has
	 * finished; true whenever the dialog closed with anything other than OK.
	 */
	protected boolean authenticationCancelled;
	/**
	 * Count of earlier calls, passed to the dialog as its failed-attempt count: the first call
	 * passes 0, later calls pass 1, 2 and so on.
	 */
	private int requests;
	/**
	 * Handshake flag guarded by the connection object's monitor: reset before the dialog is
	 * posted, set once it has closed.
	 */
	private boolean dialogClosed;

	//-------------------------------------------------------------------
	public AskForPasswordAuthenticator(Supplier<EdenConnection> supplier, BiConsumer<String, String> credentialsWriter, Image image) {
		this.supplier = supplier;
		this.credentialsWriter = credentialsWriter;
		this.image = image;
	}

	//-------------------------------------------------------------------
	private EdenConnection getEden() { return supplier.get(); }

	//-------------------------------------------------------------------
	private String[] readEdenCredentials() {
		// Without a settings service the result is still a two-element array of nulls, so indexes
		// 0 and 1 are always valid.
		SettingsService service = Services.get(SettingsService.class).orElse(null);
		if (service!=null) {
			String user = service.retrieve("eden.user");
			String pass = service.retrieve("eden.pass");
			return new String[] {user,pass};
		} else
			return new String[2];
	}

	//-------------------------------------------------------------------
	/**
	 * @see de.evreza.eden.client.InteractiveAuthenticator#requestCredentials()
	 */
	@Override
	public String[] requestCredentials() {
		logger.log(Level.ERROR, "requestCredentials "+Thread.currentThread());
		LoginDialog dialog = new LoginDialog(requests++, getEden());
		String[] pair = readEdenCredentials();
		dialog.setLogin(pair[0]);
		dialog.setPassword(pair[1]);
		dialog.setImage(image);
		Runnable run = new Runnable() {			
			@Override
			public void run() {
				logger.log(Level.WARNING, "Call showAndWait");
				CloseType closed = FlexibleApplication.getInstance().showAndWait(dialog);
				logger.log(Level.WARNING, "Returned "+closed);
				if (closed!=CloseType.OK) {
					authenticationCancelled = true;
					logger.log(Level.WARNING, "Authentication to Eden server cancelled by user");
				} else {
					// Normal close  
					authenticationCancelled = false;
				}
				
				if (!authenticationCancelled)
					credentialsWriter.accept(dialog.getLogin(), dialog.getPassword());

				logger.log(Level.INFO, "Change user from {0} to {1}", pair[0], dialog.getLogin());
				logger.log(Level.INFO, "Change pass");
				// The lock and the notify both call getEden(), and the waiting thread locks
				// getEden() as well, so the supplier must keep returning the same connection
				// object.
				synchronized (getEden()) {
					dialogClosed = true;
					getEden().notify();				
				}
			}
		};
		
		logger.log(Level.WARNING, "isFxApplicationThread "+Platform.isFxApplicationThread());
		if (!Platform.isFxApplicationThread()) {
			logger.log(Level.WARNING, "in synchronized");
			// Reset before posting, so a true value left over from an earlier call cannot end the
			// wait below at once.
			dialogClosed = false;
			Platform.runLater(run);
			try {
				logger.log(Level.WARNING, "call wait");
				synchronized (getEden()) {
					// The flag is tested under the lock inside a loop, so a notify that comes
					// before the wait, or a spurious wakeup, cannot lose the result.
					while (!dialogClosed)
						getEden().wait();
				}
				// Cancel or an interrupt yields null.
				if (authenticationCancelled)
					return null;
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt status for the caller and returns null, just as a cancel
				// does.
				Thread.currentThread().interrupt();
				return null;
			}
		} else {
			logger.log(Level.WARNING, "in FxApplicationThread");
			// On the FX thread the dialog runs inline; waiting here would block the thread that
			// has to show the dialog.
			run.run();
			
			if (authenticationCancelled) {
				logger.log(Level.INFO, "LEAVE requestCredentials with CANCEL");
				return null;
			}
		}		
		logger.log(Level.INFO, "LEAVE requestCredentials with OK");
		return new String[] {dialog.getLogin(), dialog.getPassword()};
	}
}
