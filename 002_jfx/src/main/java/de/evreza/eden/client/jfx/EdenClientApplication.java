/*
 * runStartupSteps runs a fixed sequence: prepare the connection, check the server, check account
 * creation, log in with stored settings when possible, verify the player and synchronize
 * characters. Each step runs only if its canRun agrees. The fields hold what the steps share and
 * are reached through the getters and setters; isOffline is derived from the ping info. After the
 * login attempt the connection is dereferenced unconditionally, so it must have been set by then.
 */
package de.evreza.eden.client.jfx;

import java.nio.file.Path;
import java.util.ResourceBundle;

import com.gluonhq.attach.settings.SettingsService;
import com.gluonhq.attach.util.Services;

import de.evreza.ResourceI18N;
import de.evreza.character.CharacterProviderLoader;
import de.evreza.eden.api.EdenAccountInfo;
import de.evreza.eden.api.EdenPingInfo;
import de.evreza.eden.client.EdenConnection;
import de.evreza.eden.client.RemoteAndLocalCharacterProvider;
import de.evreza.eden.client.jfx.steps.CheckAccountCreationStep;
import de.evreza.eden.client.jfx.steps.CheckServerOnlineStep;
import de.evreza.eden.client.jfx.steps.PrepareEdenConnectionStep;
import de.evreza.eden.client.jfx.steps.StartupStep;
import de.evreza.eden.client.jfx.steps.SynchronizeCharactersStep;
import de.evreza.eden.client.jfx.steps.VerifyPlayerStep;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.prelle.javafx.FlexibleApplication;

/**
 * Shows its window, then runs the startup steps on a thread of their own, since they block
 * while their dialogs are open. The system property "eden.server" names the server's URL and
 * "eden.app" the application.
 */
public class EdenClientApplication extends FlexibleApplication {

	final private static ResourceBundle RES = ResourceBundle.getBundle(EdenClientApplication.class.getPackageName()+".Dialogs");

	private EdenConnection eden;
	private EdenPingInfo pingInfo;
	private EdenAccountInfo accountInfo;
	private Image securityImage;

	//-------------------------------------------------------------------
	public static void main(String[] args) {
		launch(args);
	}

	//-------------------------------------------------------------------
	@Override
	public void start(Stage stage) {
		stage.setTitle(ResourceI18N.get(RES, "app.title"));
		stage.setScene(new Scene(new Label(ResourceI18N.get(RES, "app.title")), 400, 200));
		stage.show();
		Thread startup = new Thread(this::runStartupSteps, "startup");
		// A daemon thread does not keep the JVM running after the window is closed, even while a
		// step waits on a dialog.
		startup.setDaemon(true);
		startup.start();
	}

	//-------------------------------------------------------------------
	void runStartupSteps() {
		// The application name defaults to EdenClient. The server URL has no default and is null
		// when the property is unset.
		run(new PrepareEdenConnectionStep(this, System.getProperty("eden.app", "EdenClient"), System.getProperty("eden.server")));
		run(new CheckServerOnlineStep(this));
		run(new CheckAccountCreationStep(this));
		SettingsService service = Services.get(SettingsService.class).orElse(null);
		// Logs in automatically only when online, with a settings service and a stored user;
		// otherwise the connection's account stays as it was.
		if (!isOffline() && service!=null && service.retrieve("eden.user")!=null) {
			// The connection is passed as a method reference, and any pair the user types is
			// written back to the settings for the next start.
			AskForPasswordAuthenticator interactiveAuth = new AskForPasswordAuthenticator(this::getEdenConnection, (login, pass) -> {
				service.store("eden.user", login);
				service.store("eden.pass", pass);
			}, getSecurityDialogImage());
			eden.login(service.retrieve("eden.user"), service.retrieve("eden.pass"), interactiveAuth);
		}
		// Copies the connection's account, which is null when no login succeeded.
		setAccountInfo(eden.getAccountInfo());
		run(new VerifyPlayerStep(this));
		run(new SynchronizeCharactersStep(this));
	}

	//-------------------------------------------------------------------
	private void run(StartupStep step) {
		// A step whose canRun answers false is skipped without notice.
		if (step.canRun())
			step.run();
	}

	//-------------------------------------------------------------------
	public EdenConnection getEdenConnection() {
		return eden;
	}

	//-------------------------------------------------------------------
	public void setEdenConnection(EdenConnection value) {
		eden = value;
		// Characters live in .eden/characters under the user's home. Setting a connection also
		// replaces the globally registered character provider.
		Path folder = Path.of(System.getProperty("user.home"), ".eden", "characters");
		CharacterProviderLoader.setCharacterProvider(new RemoteAndLocalCharacterProvider<>(value, folder));
	}

	//-------------------------------------------------------------------
	public void setEdenPingInfo(EdenPingInfo value) {
		pingInfo = value;
	}

	//-------------------------------------------------------------------
	public boolean isOffline() {
		// Offline exactly while no ping info is set, which is the case when getInfo answered null.
		return pingInfo==null;
	}

	//-------------------------------------------------------------------
	public EdenAccountInfo getAccountInfo() {
		return accountInfo;
	}

	//-------------------------------------------------------------------
	public void setAccountInfo(EdenAccountInfo value) {
		accountInfo = value;
	}

	//-------------------------------------------------------------------
	public Image getSecurityDialogImage() {
		// Loaded from the class's package on first use and cached afterwards.
		if (securityImage==null)
			securityImage = new Image(EdenClientApplication.class.getResourceAsStream("security.png"));
		return securityImage;
	}

}
