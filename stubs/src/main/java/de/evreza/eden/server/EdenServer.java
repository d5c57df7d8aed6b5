/*
 * handle merges the query string and, for POST, the form-encoded body into one map, and answer
 * dispatches on method plus path. GET /ping, POST /account and both recover calls work without
 * login; every other request needs a Basic login matching the stored password, else 403. Each
 * Refused supplies the response status and message. A successful POST /account answers 202 and the
 * rest 200, with an empty body sent as length -1. Codes are four digits, printed and kept per
 * address, and checkCode clears a code after its first match.
 */
package de.evreza.eden.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Eden account server, which can't be had here. It keeps accounts and their
 * characters in memory, on a loopback port, and answers with the codes of EdenStatus. Mail is
 * stood in for too: each mail is printed to standard output, and the last one per address is
 * kept for lastMail(..).
 */
public class EdenServer {

	private static class Account {
		String password, email, code;
		boolean verified;
		Map<String,byte[]> characters = new ConcurrentHashMap<>();
	}

	private static class Refused extends Exception {
		int status;
		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final static Map<String,String> MAILS = new ConcurrentHashMap<>();

	private Map<String,Account> accounts = new ConcurrentHashMap<>();
	private SecureRandom random = new SecureRandom();
	private String base;

	//-------------------------------------------------------------------
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Eden stand-in server listening on "+server.getAddress());
	}

	//-------------------------------------------------------------------
	public static HttpServer start(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		EdenServer eden = new EdenServer();
		eden.base = "http://localhost:"+http.getAddress().getPort()+"/";
		http.createContext("/", eden::handle);
		http.start();
		return http;
	}

	//-------------------------------------------------------------------
	public static String lastMail(String address) {
		return MAILS.get(address);
	}

	//-------------------------------------------------------------------
	private void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String request = ex.getRequestMethod()+" "+ex.getRequestURI().getPath();
		Map<String,String> form = parse(ex.getRequestURI().getRawQuery());
		if (request.startsWith("POST"))
			form.putAll(parse(new String(body, UTF_8)));
		int status = request.equals("POST /account") ? 202 : 200;
		byte[] answer;
		try {
			answer = answer(request, form, body, authenticate(ex.getRequestHeaders().getFirst("Authorization")));
		} catch (Refused e) {
			status = e.status;
			answer = e.getMessage().getBytes(UTF_8);
		}
		ex.sendResponseHeaders(status, answer.length==0 ? -1 : answer.length);
		ex.getResponseBody().write(answer);
		ex.close();
	}

	//-------------------------------------------------------------------
	private byte[] answer(String request, Map<String,String> form, byte[] body, Account account) throws Refused {
		String login = form.get("login");
		switch (request) {
		case "GET /ping":
			return ("{\"mainSiteURL\":"+quote(base)+",\"accountCreationURL\":"+quote(base+"account")+"}").getBytes(UTF_8);
		case "POST /account":
			Account created = new Account();
			created.password = form.get("password");
			created.email = form.get("email");
			if (Stream.of(login, created.password, created.email).anyMatch(v -> v==null || v.isBlank()))
				throw new Refused(400, "Login, password and e-mail are needed");
			if (accounts.putIfAbsent(login, created)!=null)
				throw new Refused(409, "The login "+login+" exists already");
			created.code = mail(created.email);
			return json(created);
		case "POST /recover":
			Account lost = find(login);
			lost.code = mail(lost.email);
			return ("A recovery code was mailed to "+lost.email).getBytes(UTF_8);
		case "POST /recover/confirm":
			Account recovered = find(login);
			checkCode(recovered, form.get("code"));
			recovered.password = form.get("password");
			return new byte[0];
		}
		if (account==null)
			throw new Refused(403, "Unknown login or wrong password");
		switch (request) {
		case "GET /account":
			return json(account);
		case "POST /verify":
			if (form.containsKey("code")) {
				checkCode(account, form.get("code"));
				account.verified = true;
			} else
				account.code = mail(account.email);
			return new byte[0];
		case "GET /characters":
			return ("["+account.characters.keySet().stream().map(EdenServer::quote).collect(Collectors.joining(","))+"]").getBytes(UTF_8);
		case "GET /character":
			if (!account.characters.containsKey(form.get("name")))
				throw new Refused(404, "No such character");
			return account.characters.get(form.get("name"));
		case "PUT /character":
			account.characters.put(form.get("name"), body);
			return new byte[0];
		}
		throw new Refused(404, "No such call: "+request);
	}

	//-------------------------------------------------------------------
	private Account authenticate(String header) {
		if (header==null || !header.startsWith("Basic "))
			return null;
		String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), UTF_8).split(":", 2);
		Account account = accounts.get(pair[0]);
		return account!=null && pair.length==2 && pair[1].equals(account.password) ? account : null;
	}

	//-------------------------------------------------------------------
	private Account find(String login) throws Refused {
		Account account = login!=null ? accounts.get(login) : null;
		if (account==null)
			throw new Refused(404, "No such account");
		return account;
	}

	//-------------------------------------------------------------------
	private static void checkCode(Account account, String code) throws Refused {
		if (account.code==null || !account.code.equals(code))
			throw new Refused(404, "Wrong code");
		account.code = null;
	}

	//-------------------------------------------------------------------
	private String mail(String address) {
		String code = String.format("%04d", random.nextInt(10000));
		System.out.println("Mail to "+address+": your Eden code is "+code);
		MAILS.put(address, code);
		return code;
	}

	//-------------------------------------------------------------------
	private static Map<String,String> parse(String form) {
		Map<String,String> map = new HashMap<>();
		for (String pair : form!=null ? form.split("&") : new String[0]) {
			int eq = pair.indexOf('=');
			if (eq>0)
				map.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq+1), UTF_8));
		}
		return map;
	}

	//-------------------------------------------------------------------
	private static byte[] json(Account account) {
		return ("{\"email\":"+quote(account.email)+",\"verified\":"+account.verified+"}").getBytes(UTF_8);
	}

	//-------------------------------------------------------------------
	private static String quote(String value) {
		return "\""+value.replace("\\", "\\\\").replace("\"", "\\\"")+"\"";
	}

}
