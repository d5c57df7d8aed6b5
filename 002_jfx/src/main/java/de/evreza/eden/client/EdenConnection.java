/*
 * Every server call goes through send, which builds the request, adds Basic credentials for
 * account calls, maps the HTTP status to an EdenStatus and either returns the raw body or throws.
 * read turns a JSON body into the wanted type with one shared Jackson mapper, and form builds
 * URL-encoded bodies. All account calls share the authenticator's user, password and fallback,
 * which login sets, so login has to come first for calls that need an account. An answer from the
 * fallback replaces the stored pair for every later call. login also keeps the account it got, and
 * verifyAccount updates that kept account.
 */
package de.evreza.eden.client;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.evreza.eden.api.EdenAccountInfo;
import de.evreza.eden.api.EdenPingInfo;
import de.evreza.eden.api.EdenStatus;

/**
 * Talks to the Eden server over HTTP. Calls that need an account send the authenticator's
 * credentials; when the server refuses them, its interactive fallback is asked for new ones and
 * the call is repeated.
 */
public class EdenConnection {

	private final static Logger logger = System.getLogger(EdenConnection.class.getPackageName());
	/**
	 * One mapper for all parsing; read is its only user.
	 */
	private final static ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Holds the credentials that send puts into the Authorization header. From outside the
	 * enclosing class, setInteractiveFallback is the only way in; user and password change only
	 * through login and through the fallback's answers in send.
	 */
	public static class Authenticator {
		private String user;
		private String password;
		private InteractiveAuthenticator fallback;

		public void setInteractiveFallback(InteractiveAuthenticator value) {
			fallback = value;
		}
	}

	private String server;
	private Duration timeout;
	private String userAgent;
	private HttpClient client;
	/**
	 * Created once and handed out by getAuthenticator, so a fallback set through it applies to
	 * this connection's calls.
	 */
	private Authenticator authenticator = new Authenticator();
	/**
	 * Set only by a successful login. It stays null until then and keeps its last value when a
	 * later login fails.
	 */
	private EdenAccountInfo accountInfo;

	//-------------------------------------------------------------------
	public EdenConnection(String server, int timeoutMillis, String appName, String appVersion) {
		this.server = server;
		this.timeout = Duration.ofMillis(timeoutMillis);
		this.userAgent = appName+"/"+appVersion;
		// The same duration bounds connecting here and each whole request in send.
		this.client = HttpClient.newBuilder().connectTimeout(timeout).build();
	}

	//-------------------------------------------------------------------
	private byte[] send(String method, String path, byte[] body, boolean withAccount) throws EdenAPIException {
		// The loop ends only by returning a body on OK or CREATED, or by throwing. Each time the
		// fallback supplies a pair, the request is rebuilt with it and sent again.
		while (true) {
			HttpResponse<byte[]> response;
			try {
				HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server+path)).timeout(timeout)
						.header("User-Agent", userAgent)
						.method(method, body!=null ? BodyPublishers.ofByteArray(body) : BodyPublishers.noBody());
				// Account calls without a user go out with no Authorization header at all.
				// Example: user a and password b give the pair a:b and the header Basic YTpi.
				if (withAccount && authenticator.user!=null) {
					String pair = authenticator.user+":"+authenticator.password;
					request.header("Authorization", "Basic "+Base64.getEncoder().encodeToString(pair.getBytes(UTF_8)));
				}
				response = client.send(request.build(), BodyHandlers.ofByteArray());
			} catch (IOException | InterruptedException | IllegalArgumentException e) {
				throw new EdenAPIException(EdenStatus.INTERNAL_ERROR, "Eden server "+server+" not reachable: "+e);
			}
			int code = response.statusCode();
			// A code that no EdenStatus constant carries counts as INTERNAL_ERROR. Any status
			// other than OK or CREATED leads to an exception.
			EdenStatus status = Arrays.stream(EdenStatus.values()).filter(s -> s.code()==code).findFirst().orElse(EdenStatus.INTERNAL_ERROR);
			if (status==EdenStatus.OK || status==EdenStatus.CREATED)
				return response.body();
			String[] pair = null;
			// The fallback is asked only for UNAUTHORIZED on an account call. Every other failure,
			// and a cancelled fallback (null), ends in an exception carrying the server's body as
			// text.
			if (status==EdenStatus.UNAUTHORIZED && withAccount && authenticator.fallback!=null)
				pair = authenticator.fallback.requestCredentials();
			if (pair==null)
				throw new EdenAPIException(status, new String(response.body(), UTF_8));
			// Stored before retrying, so the next pass of the loop and every later account call
			// use the new pair.
			authenticator.user = pair[0];
			authenticator.password = pair[1];
		}
	}

	//-------------------------------------------------------------------
	private static <T> T read(byte[] json, Class<T> type) throws EdenAPIException {
		// Any Jackson read error, such as a body that is not JSON or does not fit the type,
		// becomes INTERNAL_ERROR.
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new EdenAPIException(EdenStatus.INTERNAL_ERROR, "Unreadable answer: "+e.getMessage());
		}
	}

	//-------------------------------------------------------------------
	private static byte[] form(String... pairs) {
		// Takes alternating names and values and encodes only the values: form("login","a
		// b","code","x&y") gives login=a+b&code=x%26y, so names must already be form-safe.
		StringBuilder form = new StringBuilder();
		for (int i=0; i<pairs.length; i+=2)
			form.append(i>0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i+1], UTF_8));
		return form.toString().getBytes(UTF_8);
	}

	//-------------------------------------------------------------------
	/**
	 * @return the server's description, or null when it can't be reached
	 */
	public EdenPingInfo getInfo() {
		try {
			// Sent without credentials; any failure is logged and turned into null, which is how
			// callers tell that the server is unreachable.
			return read(send("GET", "/ping", null, false), EdenPingInfo.class);
		} catch (EdenAPIException e) {
			logger.log(Level.WARNING, "No answer to ping: {0}", e.getMessage());
			return null;
		}
	}

	//-------------------------------------------------------------------
	public Authenticator getAuthenticator() {
		return authenticator;
	}

	//-------------------------------------------------------------------
	public EdenAccountInfo getAccountInfo() {
		return accountInfo;
	}

	//-------------------------------------------------------------------
	/**
	 * @return the account, or null when the login failed
	 */
	public EdenAccountInfo login(String user, String pass, InteractiveAuthenticator fallback) {
		// Credentials and fallback are replaced before the request so that send uses them. They
		// stay in place even when the login fails.
		authenticator.user = user;
		authenticator.password = pass;
		authenticator.fallback = fallback;
		try {
			accountInfo = read(send("GET", "/account", null, true), EdenAccountInfo.class);
			// Logs the stored user, which differs from the argument when the fallback supplied new
			// credentials.
			logger.log(Level.INFO, "Logged in as {0}", authenticator.user);
			return accountInfo;
		} catch (EdenAPIException e) {
			logger.log(Level.ERROR, "Login of {0} failed: {1} {2}", user, e.getStatus(), e.getMessage());
			return null;
		}
	}

	//-------------------------------------------------------------------
	public EdenAccountInfo createAccount(String login, String password, String email) throws EdenAPIException {
		// Sent without credentials, and it leaves the authenticator and the kept account
		// untouched. A refusal such as ALREADY_EXISTS is thrown to the caller.
		return read(send("POST", "/account", form("login", login, "password", password, "email", email), false), EdenAccountInfo.class);
	}

	//-------------------------------------------------------------------
	public void requestAccountVerification() throws EdenAPIException {
		// An empty array rather than null, so the POST carries a zero-length body.
		send("POST", "/verify", new byte[0], true);
	}

	//-------------------------------------------------------------------
	/**
	 * @return true when the server accepted the code and verified the account
	 */
	public boolean verifyAccount(String code) {
		try {
			send("POST", "/verify", form("code", code), true);
			// The kept account is marked verified locally instead of being fetched again.
			if (accountInfo!=null)
				accountInfo.setVerified(true);
			return true;
		} catch (EdenAPIException e) {
			logger.log(Level.WARNING, "Verification refused: {0}", e.getMessage());
			return false;
		}
	}

	//-------------------------------------------------------------------
	public String accountRecover(String user) throws EdenAPIException {
		// Returns the server's answer body decoded as UTF-8 text.
		return new String(send("POST", "/recover", form("login", user), false), UTF_8);
	}

	//-------------------------------------------------------------------
	public boolean accountRecoverConfirm(String user, String code, String newPassword) {
		try {
			send("POST", "/recover/confirm", form("login", user, "code", code, "password", newPassword), false);
			return true;
		} catch (EdenAPIException e) {
			logger.log(Level.WARNING, "Recovery refused: {0}", e.getMessage());
			return false;
		}
	}

	//-------------------------------------------------------------------
	public List<String> listCharacters() throws EdenAPIException {
		// The body is a JSON array of names. The returned list is fixed-size and backed by that
		// array.
		return Arrays.asList(read(send("GET", "/characters", null, true), String[].class));
	}

	//-------------------------------------------------------------------
	public byte[] getCharacter(String name) throws EdenAPIException {
		// The name is URL-encoded into the query, so spaces or & in a name do not break it. The
		// body comes back as raw bytes.
		return send("GET", "/character?name="+URLEncoder.encode(name, UTF_8), null, true);
	}

	//-------------------------------------------------------------------
	public void storeCharacter(String name, byte[] data) throws EdenAPIException {
		// Sends data as the PUT body under the encoded name; a refused upload throws.
		send("PUT", "/character?name="+URLEncoder.encode(name, UTF_8), data, true);
	}

}
