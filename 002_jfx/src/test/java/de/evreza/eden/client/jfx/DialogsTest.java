/*
 * Drives the dialogs through their windows, found by title, against one EdenServer shared by all
 * tests. Mailed codes are read back through EdenServer.lastMail. connect makes a connection to
 * that server and, when given a login, first creates that account with password secret1.
 */
package de.evreza.eden.client.jfx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prelle.javafx.CloseType;

import com.sun.net.httpserver.HttpServer;

import de.evreza.eden.client.EdenConnection;
import de.evreza.eden.server.EdenServer;

import javafx.application.Platform;
import javafx.scene.control.Hyperlink;
import javafx.stage.Stage;

class DialogsTest {

	private static HttpServer server;

	@BeforeAll
	static void start() throws Exception {
		Fx.start();
		server = EdenServer.start(0);
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	private static EdenConnection connect(String login) throws Exception {
		EdenConnection eden = new EdenConnection("http://127.0.0.1:"+server.getAddress().getPort(), 2000, "test", "1");
		if (login!=null)
			eden.createAccount(login, "secret1", login+"@example.org");
		return eden;
	}

	@Test
	void loginDialogEnablesOkForLogin4AndPassword6() {
		// With password secret, login abc keeps OK disabled, abcd enables it and an empty password
		// disables it again, matching the thresholds 4 and 6.
		LoginDialog dialog = new LoginDialog(0, null);
		dialog.setLogin("abc");
		dialog.setPassword("secret");
		assertTrue(dialog.buttonDisabledProperty().get(CloseType.OK));
		dialog.setLogin("abcd");
		assertFalse(dialog.buttonDisabledProperty().get(CloseType.OK));
		dialog.setPassword("");
		assertTrue(dialog.buttonDisabledProperty().get(CloseType.OK));
	}

	@Test
	void askForPasswordAnswersTypedPairThenOffersRecoveryAndNullOnCancel() throws Exception {
		EdenConnection eden = connect(null);
		String[] written = new String[2];
		// The writer records what the authenticator hands back for storing; no image is given.
		AskForPasswordAuthenticator auth = new AskForPasswordAuthenticator(() -> eden, (user, pass) -> { written[0] = user; written[1] = pass; }, null);
		FutureTask<String[]> asked = Fx.background(auth::requestCredentials);
		Stage stage = Fx.window("Log in to Eden");
		// No recovery link is offered on the first request.
		assertTrue(stage.getScene().getRoot().lookupAll(".hyperlink").isEmpty());
		Fx.type(stage, "typist", "secret1");
		Fx.press(stage, "OK", null);
		// The typed pair is both returned and handed to the writer.
		assertArrayEquals(new String[] {"typist", "secret1"}, asked.get(10, TimeUnit.SECONDS));
		assertArrayEquals(new String[] {"typist", "secret1"}, written);

		asked = Fx.background(auth::requestCredentials);
		Stage again = Fx.window("Log in to Eden");
		// The second request offers the recovery link.
		assertFalse(again.getScene().getRoot().lookupAll(".hyperlink").isEmpty());
		// The pending request survives a notifyAll on the connection and ends only when cancelled,
		// returning null.
		synchronized (eden) { eden.notifyAll(); }
		Thread.sleep(300);
		assertFalse(asked.isDone());
		Fx.press(again, "CANCEL", null);
		assertNull(asked.get(10, TimeUnit.SECONDS));
	}

	@Test
	void recoverDialogAppliesOnlyEqualPasswordsAndSetsTheNewOne() throws Exception {
		EdenConnection eden = connect("recoverer");
		LoginDialog login = new LoginDialog(1, eden);
		login.setLogin("recoverer");
		FutureTask<?> shown = Fx.show(login);
		// The login dialog's recovery link opens the recovery dialog for the typed login.
		Hyperlink link = (Hyperlink) Fx.window("Log in to Eden").getScene().getRoot().lookup(".hyperlink");
		Platform.runLater(link::fire);
		Stage recover = Fx.window("Recover the account recoverer");
		Fx.type(recover, EdenServer.lastMail("recoverer@example.org"), "secret2", "secret3");
		// Different new passwords keep APPLY disabled. Equal ones with the mailed code close the
		// login dialog with OK, hand it the new password and change the password on the server.
		assertTrue(Fx.button(recover, "APPLY").isDisabled());
		Fx.type(recover, EdenServer.lastMail("recoverer@example.org"), "secret2", "secret2");
		assertEquals(CloseType.OK, Fx.press(recover, "APPLY", shown));
		assertEquals("secret2", login.getPassword());
		assertNotNull(eden.login("recoverer", "secret2", null));
	}

	@Test
	void accountCreationCreatesAccountOrShowsWhyNot() throws Exception {
		AccountCreationDialog dialog = new AccountCreationDialog(connect(null));
		FutureTask<?> shown = Fx.show(dialog);
		Stage stage = Fx.window("Eden account");
		Fx.type(stage, "creator", "secret1");
		// Without an address Create stays disabled. With one, the account is created and the
		// dialog closes with YES, keeping the server's account.
		assertTrue(Fx.button(stage, "Create account").isDisabled());
		Fx.type(stage, "creator", "secret1", "creator@example.org");
		assertEquals(CloseType.YES, Fx.press(stage, "Create account", shown));
		assertEquals("creator@example.org", dialog.getAccountInfo().getEmail());

		AccountCreationDialog again = new AccountCreationDialog(connect(null));
		shown = Fx.show(again);
		stage = Fx.window("Eden account");
		Fx.type(stage, "creator", "secret1", "creator@example.org");
		// Creating the same login again is refused: the dialog stays open without an account, and
		// APPLY still closes it with APPLY for the typed pair.
		Fx.press(stage, "Create account", null);
		assertTrue(stage.isShowing());
		assertNull(again.getAccountInfo());
		assertEquals(CloseType.APPLY, Fx.press(stage, "APPLY", shown));
	}

	@Test
	void verificationCodeEnablesOkOnlyForTheMailedCode() throws Exception {
		EdenConnection eden = connect("unverified");
		eden.login("unverified", "secret1", null);
		// Verification is requested after login so that the server mails a code.
		eden.requestAccountVerification();
		FutureTask<?> shown = Fx.show(new VerificationCodeDialog("unverified@example.org", eden, 4));
		Stage stage = Fx.window("Verify your Eden account");
		// A wrong code of the right length keeps OK disabled. The mailed code enables it, and the
		// server then reports the account verified.
		Fx.type(stage, "abcd");
		assertTrue(Fx.button(stage, "OK").isDisabled());
		Fx.type(stage, EdenServer.lastMail("unverified@example.org"));
		assertEquals(CloseType.OK, Fx.press(stage, "OK", shown));
		assertTrue(eden.login("unverified", "secret1", null).isVerified());
	}

}
