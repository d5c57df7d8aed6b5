/*
 * Calls runStartupSteps directly on the test thread, once against a live server and once against a
 * port nothing listens on.
 */
package de.evreza.eden.client.jfx;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gluonhq.attach.settings.SettingsService;
import com.gluonhq.attach.util.Services;
import com.sun.net.httpserver.HttpServer;

import de.evreza.eden.client.EdenConnection;
import de.evreza.eden.server.EdenServer;

class EdenClientApplicationTest {

	@BeforeAll
	static void start() {
		Fx.start();
	}

	@Test
	void startupLogsInAndSynchronizesCharacters() throws Exception {
		HttpServer server = EdenServer.start(0);
		String url = "http://127.0.0.1:"+server.getAddress().getPort();
		EdenConnection other = new EdenConnection(url, 2000, "test", "1");
		// A second connection prepares a verified account that holds one remote character.
		other.createAccount("starter", "secret1", "starter@example.org");
		other.login("starter", "secret1", null);
		other.requestAccountVerification();
		other.verifyAccount(EdenServer.lastMail("starter@example.org"));
		other.storeCharacter("remote.chr", "remote".getBytes(UTF_8));
		SettingsService settings = Services.get(SettingsService.class).get();
		// The stored settings give the startup a user and password for the automatic login.
		settings.store("eden.askedAccount", "true");
		settings.store("eden.user", "starter");
		settings.store("eden.pass", "secret1");
		Path folder = Files.createDirectories(Path.of(System.getProperty("user.home"), ".eden", "characters"));
		// Only local.chr exists locally and only remote.chr on the server, so synchronizing has to
		// copy one file each way.
		Files.deleteIfExists(folder.resolve("remote.chr"));
		Files.writeString(folder.resolve("local.chr"), "local");

		// Read when the startup prepares its connection.
		System.setProperty("eden.server", url);
		Fx.app.runStartupSteps();

		// The startup ends online, logged in as the stored user, with both characters copied.
		assertFalse(Fx.app.isOffline());
		assertEquals("starter@example.org", Fx.app.getAccountInfo().getEmail());
		assertEquals("remote", Files.readString(folder.resolve("remote.chr")));
		assertEquals("local", new String(other.getCharacter("local.chr"), UTF_8));
		server.stop(0);
	}

	@Test
	void startupWithoutServerStaysOfflineWithoutAccount() throws Exception {
		HttpServer stopped = EdenServer.start(0);
		// The server is stopped at once, so the startup finds no server, stays offline and logs
		// nobody in.
		stopped.stop(0);
		System.setProperty("eden.server", "http://127.0.0.1:"+stopped.getAddress().getPort());
		Fx.app.runStartupSteps();
		assertTrue(Fx.app.isOffline());
		assertNull(Fx.app.getAccountInfo());
	}

}
