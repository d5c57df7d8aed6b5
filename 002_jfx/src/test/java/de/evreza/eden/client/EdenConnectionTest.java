/*
 * Exercises EdenConnection against one EdenServer started for the whole class, so each test uses
 * its own account names. Codes the server mails are read back through EdenServer.lastMail.
 */
package de.evreza.eden.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import de.evreza.eden.api.EdenStatus;
import de.evreza.eden.server.EdenServer;

class EdenConnectionTest {

	private static HttpServer server;

	@BeforeAll
	static void startServer() throws IOException {
		// Port 0 lets the system pick a free port.
		server = EdenServer.start(0);
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	static EdenConnection connect(HttpServer to) {
		return new EdenConnection("http://127.0.0.1:"+to.getAddress().getPort(), 2000, "test", "1");
	}

	@Test
	void pingIsFilledOnlineAndNullWhenNothingListens() throws IOException {
		assertTrue(connect(server).getInfo().getAccountCreationURL().endsWith("/account"));
		// Starting a server and stopping it at once yields a port nothing listens on.
		HttpServer stopped = EdenServer.start(0);
		stopped.stop(0);
		assertNull(connect(stopped).getInfo());
	}

	@Test
	void accountIsCreatedOnceAndVerifiedWithTheMailedCodeOnly() throws EdenAPIException {
		EdenConnection eden = connect(server);
		eden.createAccount("verifier", "secret1", "verifier@example.org");
		// A second account with the same login is refused with ALREADY_EXISTS, whatever its
		// password and address.
		EdenAPIException e = assertThrows(EdenAPIException.class, () -> eden.createAccount("verifier", "secret2", "other@example.org"));
		assertEquals(EdenStatus.ALREADY_EXISTS, e.getStatus());
		// A fresh account logs in but is not yet verified.
		assertFalse(eden.login("verifier", "secret1", null).isVerified());
		eden.requestAccountVerification();
		// A wrong code is refused. Only the mailed one verifies the account, as the next login
		// shows.
		assertFalse(eden.verifyAccount("abcd"));
		assertTrue(eden.verifyAccount(EdenServer.lastMail("verifier@example.org")));
		assertTrue(eden.login("verifier", "secret1", null).isVerified());
	}

	@Test
	void recoverySetsTheNewPassword() throws EdenAPIException {
		EdenConnection eden = connect(server);
		eden.createAccount("forgetful", "secret1", "forgetful@example.org");
		eden.accountRecover("forgetful");
		// A wrong code leaves the password unchanged. With the mailed code the old password stops
		// working and the new one logs in.
		assertFalse(eden.accountRecoverConfirm("forgetful", "abcd", "secret2"));
		assertTrue(eden.accountRecoverConfirm("forgetful", EdenServer.lastMail("forgetful@example.org"), "secret2"));
		assertNull(eden.login("forgetful", "secret1", null));
		assertNotNull(eden.login("forgetful", "secret2", null));
	}

	@Test
	void wrongPasswordAsksTheFallbackAndCancelEndsUnauthorized() throws EdenAPIException {
		EdenConnection eden = connect(server);
		eden.createAccount("mistyped", "secret1", "mistyped@example.org");
		// The wrong password is refused once; the fallback's correct pair is retried and the login
		// succeeds.
		assertNotNull(eden.login("mistyped", "wrong1", () -> new String[] {"mistyped", "secret1"}));
		// A fallback that cancels makes login return null and leaves the wrong pair stored. The
		// next account call asks the same cancelling fallback and ends UNAUTHORIZED.
		assertNull(eden.login("mistyped", "wrong1", () -> null));
		EdenAPIException e = assertThrows(EdenAPIException.class, () -> eden.requestAccountVerification());
		assertEquals(EdenStatus.UNAUTHORIZED, e.getStatus());
	}

}
