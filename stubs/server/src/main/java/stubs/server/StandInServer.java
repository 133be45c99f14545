/*
 * Stands in for the web services the code calls (jobs.md 3.1, W1-W17 and the pages P1-P4), whose hosts
 * can't be had. It listens on 127.0.0.1 only (https on 443, http on 80 and the developer ports 8083 and
 * 8085) and answers every host of stubs/server/hosts, telling the services apart by path. Grammar and
 * spelling go to LanguageTool, synonyms and definitions to WordNet, the keyboard's dictionary downloads to
 * the word lists the build made, the GIF panels' service to the GIFs of gifs.txt, the themes to Themes; the
 * other services are kept here.
 * Started by the tests (stubs.server.ServiceStandIn.ensureRunning) and by the README's start command;
 * it stops when its standard input closes, that is when the JVM that started it exits.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	public static final int HTTPS_PORT = 443;
	public static final int HTTP_PORT = 80;
	private static final int[] DEV_HTTP_PORTS = {8083, 8085};
	static final String KEYSTORE_PASSWORD = "standin";

	private final Lexicon iLexicon = new Lexicon();
	private final Grammar iGrammar = new Grammar(iLexicon);
	private final Accounts iAccounts = new Accounts();
	private final Favorites iFavorites = new Favorites();
	private final Translation iTranslation = new Translation();
	private final Store iStore = new Store(iAccounts);
	private final Gifs iGifs = new Gifs();
	/** Requests kept by the services that only take in (W11-W17, the feedback form), oldest first. */
	private final List<JSONObject> iReceived = new ArrayList<JSONObject>();

	/** One request as the services see it: the query and the body already decoded. */
	static final class Request {
		String method;
		String host;
		String path;
		Map<String, String> query = new LinkedHashMap<String, String>();
		String body = "";
		String authorization;
		boolean acceptsGzip;
		String remoteAddress;

		String param(String aName) {
			String value = query.get(aName);
			return value == null ? "" : value;
		}

		JSONObject json() throws JSONException {
			return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
		}
	}

	static final class Reply {
		final int status;
		final String contentType;
		final String body;
		/** A body of bytes (a file), in place of the text. */
		byte[] bytes;

		Reply(int aStatus, String aContentType, String aBody) {
			status = aStatus;
			contentType = aContentType;
			body = aBody;
		}

		static Reply json(Object aJson) {
			return new Reply(200, "application/json; charset=utf-8", aJson.toString());
		}

		static Reply error(int aStatus, String aMessage) {
			return new Reply(aStatus, "text/plain; charset=utf-8", aMessage);
		}

		static Reply page(String aTitle, String aBodyHtml) {
			return new Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
					+ escape(aTitle) + "</title></head><body><h1>" + escape(aTitle) + "</h1>" + aBodyHtml + "</body></html>");
		}
	}

	/** Usage: StandInServer [keystore.p12] */
	public static void main(String[] aArgs) throws Exception {
		String keystore = aArgs.length > 0 ? aArgs[0] : "target/stubs-keystore.p12";
		StandInServer server = new StandInServer();
		server.start(keystore);
		System.out.println("service stand-in listening on 127.0.0.1:" + HTTPS_PORT + " and :" + HTTP_PORT);
		System.out.flush();
		// runs until the starting JVM goes away and with it this process's standard input
		while (System.in.read() != -1) {
		}
		System.exit(0);
	}

	private void start(String aKeystore) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(aKeystore)) {
			keys.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		List<HttpServer> servers = new ArrayList<HttpServer>();
		servers.add(https);
		servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 50));
		for (int port : DEV_HTTP_PORTS)
			servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50));
		for (HttpServer s : servers) {
			s.createContext("/", this::exchange);
			s.setExecutor(Executors.newCachedThreadPool());
		}
		// the secure port opens last: when it answers, all are up
		for (int i = servers.size() - 1; i >= 0; i--)
			servers.get(i).start();
	}

	private void exchange(HttpExchange aExchange) throws IOException {
		Reply reply;
		Request request = new Request();
		try {
			request.method = aExchange.getRequestMethod();
			String host = aExchange.getRequestHeaders().getFirst("Host");
			request.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
			request.path = aExchange.getRequestURI().getPath();
			request.query = parseQuery(aExchange.getRequestURI().getRawQuery());
			request.body = new String(readAll(aExchange.getRequestBody()), "UTF-8");
			request.authorization = aExchange.getRequestHeaders().getFirst("Authorization");
			String encoding = aExchange.getRequestHeaders().getFirst("Accept-Encoding");
			request.acceptsGzip = encoding != null && encoding.contains("gzip");
			request.remoteAddress = aExchange.getRemoteAddress().getAddress().getHostAddress();
			reply = route(request);
		} catch (Throwable e) {
			e.printStackTrace();
			reply = Reply.error(500, "stand-in failed: " + e);
		}
		byte[] body = reply.bytes != null ? reply.bytes : reply.body.getBytes("UTF-8");
		aExchange.getResponseHeaders().set("Content-Type", reply.contentType);
		if (request.acceptsGzip && reply.status == 200) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write(body);
			}
			body = zipped.toByteArray();
			aExchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		aExchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = aExchange.getResponseBody()) {
			out.write(body);
		}
	}

	Reply route(Request r) throws Exception {
		String p = r.path;
		// W1 grammar and spelling
		if (p.equals("/Ginger/correct/jsonSecured/GingerTheUserText"))
			return Reply.json(iGrammar.check(r));
		if (p.equals("/Ginger/correct/jsonSecured/AddToPersonalDictionary"))
			return Reply.json(iGrammar.addToPersonalDictionary(r));
		// W2 users
		if (p.equals("/UM_ApiRest/jsonSecured/CreateAnonymousUser"))
			return Reply.json(iAccounts.createAnonymousUser());
		if (p.equals("/UM_LoginBased/UMOperations/jsonSecured/RegisterUser"))
			return Reply.json(iAccounts.registerUser(r));
		if (p.equals("/UM_LoginBased/UMOperations/jsonSecured/GetUserDetails"))
			return Reply.json(iAccounts.userDetails(r));
		if (p.equals("/UM_LoginBased/UMOperations/jsonSecured/ForgotPassword"))
			return Reply.json(iAccounts.forgotPassword(r));
		// W3 sign-in
		if (p.equals("/signUp") && r.method.equals("POST"))
			return Reply.json(iAccounts.signUp(r.json()));
		if (p.equals("/signIn") && r.method.equals("POST"))
			return Reply.json(iAccounts.signIn(r.json()));
		if (p.startsWith("/signOut/") && r.method.equals("POST"))
			return Reply.json(iAccounts.signOut(p.substring("/signOut/".length())));
		if (p.equals("/addAuthentication") && r.method.equals("POST"))
			return Reply.json(iAccounts.addAuthentication(r.json()));
		// W4 rephrase statistics, W5 rephrase
		if (p.equals("/ClientData/jsonSecured/UserApprovedRephrase"))
			return Reply.json(iAccounts.rephraseApprovals(r, true));
		if (p.equals("/ClientData/jsonSecured/GetRephraseApprovalCount"))
			return Reply.json(iAccounts.rephraseApprovals(r, false));
		if (p.equals("/Rephrase/secured/rephrase"))
			return Reply.json(iLexicon.rephrase(r.param("s")));
		// W6 client messages: none
		if (p.startsWith("/getNextMessage/"))
			return Reply.json(new JSONObject());
		// W7 dictionary
		if (p.startsWith("/dictionary/jsonSecured/"))
			return dictionary(p.substring("/dictionary/jsonSecured/".length()), r);
		// W8 favorites
		if (p.startsWith("/fav/"))
			return iFavorites.handle(r);
		// W9 translation
		if (p.startsWith("/Translation/jsonSecured/"))
			return iTranslation.handle(p.substring("/Translation/jsonSecured/".length()), r);
		// W10 store
		if (p.startsWith("/MobileStore/"))
			return iStore.handle(p.substring("/MobileStore/".length()), r);
		if (p.equals("/") && r.host.equals("www.example.com"))
			return Reply.page("Example", "<p>This page stands in for " + escape(r.host) + ".</p>");
		// W11 usage notifications
		if (p.matches("/(mobile-[a-z-]+|update-mobile-client-ver)/[^/]+|/[^/]+/mobile-corrections-[a-z-]+") && r.method.equals("POST"))
			return keep("uns", r, new JSONObject().put("success", true));
		// W12 reseller: premium for the e-mails given
		if (p.matches("/ResellersAPI/jsonSecured/v1/Resellers/[^/]+/Operations/[^/]+/Perform") && r.method.equals("POST"))
			return resell(r);
		// W13 Soda, W14 Splunk, W15 BI
		if (p.startsWith("/SodaForwader/v1/Forward/send") && r.method.equals("POST"))
			return keep("soda", r, new JSONObject().put("success", true));
		if (p.equals("/services/receivers/simple")) {
			if (r.authorization == null || !r.authorization.startsWith("Basic "))
				return Reply.error(401, "authorization required");
			return keep("splunk", r, new JSONObject().put("text", "Success").put("code", 0));
		}
		if (p.equals("/ip2c.php"))
			return Reply.json(new JSONObject().put("ip", r.remoteAddress));
		if (p.equals("/trackingEP.php"))
			return keep("bi", r, new JSONObject().put("success", true));
		// W16 ad display info, W17 house ads: no provider, no ad
		if (p.equals("/AdDisplayInfo"))
			return keep("ads", r, new JSONObject().put("appPart", r.param("appPart")).put("adProviders", new JSONArray()));
		if (p.equals("/areq") && r.method.equals("POST"))
			return keep("houseads", r, new JSONArray());
		// P1-P4
		if (p.startsWith("/content/phrase-of-the-day"))
			return phraseOfTheDay();
		if (p.startsWith("/english-online") || p.equals("/spelling-book") && r.host.endsWith("wordcheck.example")) // the app's link gingerpage://spelling-book
			return Reply.page("Spelling book", "<p>English online: " + escape(p.replaceFirst("^/english-online", "")) + "</p>"
					+ "<p><a href=\"/english-online/spelling-book\">Spelling book</a></p>");
		if (p.startsWith("/PersonalDictionary/"))
			return personalDictionaryPage(p.substring("/PersonalDictionary/".length()).replace("/", ""));
		if (p.equals("/contact/contactus.php"))
			return feedback(r);
		if (p.equals("/stand-in/received"))
			return received(r.param("service"));
		// the keyboard's word-prediction dictionaries (other dictionary downloads: the 404 below)
		if (r.host.equals("cdn.example") && p.startsWith("/mobile/word_prediction_dics/"))
			return wordPredictionDictionary(p.split("/"));
		// the quick tour's video: a placeholder
		if (r.host.equals("cdn.example") && p.matches("/mobile/video/ftue_android_movie_(320|720)\\.mp4")) {
			Reply reply = new Reply(200, "video/mp4", "");
			try (InputStream in = StandInServer.class.getResourceAsStream("quick-tour.mp4")) {
				reply.bytes = readAll(in);
			}
			return reply;
		}
		// the T-Me themes
		if (r.host.equals("themecdn.example") && p.equals("/get_ginger_theme"))
			return Themes.tme(r.param("id"));
		// the GIF panels' trending GIFs, searches and GIFs
		if (r.host.equals("api.gifs.example"))
			return iGifs.handle(r);
		return Reply.error(404, "no such service: " + r.host + p);
	}

	/**
	 * /mobile/word_prediction_dics/LANGUAGE/VERSION/data.jpg: the zip of the language's folder that the build
	 * made (stubs/server/dictionaries.sh), sent as the image type the keyboard takes; none for other languages.
	 */
	private Reply wordPredictionDictionary(String[] aPath) throws IOException {
		File[] files = aPath.length == 6 && aPath[3].matches("[a-z]{2}(_[A-Z]{2})?")
				? new File("target/wp-dictionaries", aPath[3]).listFiles() : null;
		if (files == null || files.length == 0)
			return Reply.error(404, "no word-prediction dictionary: " + String.join("/", aPath));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (File file : files) {
				out.putNextEntry(new ZipEntry(file.getName()));
				out.write(Files.readAllBytes(file.toPath()));
				out.closeEntry();
			}
		}
		Reply reply = new Reply(200, "image/jpeg", "");
		reply.bytes = zip.toByteArray();
		return reply;
	}

	private Reply dictionary(String aCall, Request r) throws Exception {
		String word = r.param("word").trim();
		boolean contextual = aCall.startsWith("GetContextual");
		String pos = contextual ? iGrammar.partOfSpeechAt(r.param("sentence"), parseInt(r.param("startIndex"), -1), r.param("lang")) : null;
		if (aCall.endsWith("Synonyms"))
			return Reply.json(iLexicon.synonyms(word, pos));
		if (aCall.endsWith("Definitions"))
			return Reply.json(iLexicon.definitions(word, pos, contextual));
		return Reply.error(404, "no such dictionary call: " + aCall);
	}

	private Reply resell(Request r) throws JSONException {
		JSONArray emails = r.json().optJSONArray("emails");
		JSONArray reasons = new JSONArray();
		if (emails == null || emails.length() == 0)
			reasons.put("NoEmails");
		else
			for (int i = 0; i < emails.length(); i++)
				if (!emails.optString(i).matches("[^@\\s]+@[^@\\s]+"))
					reasons.put("InvalidEmail: " + emails.optString(i));
		JSONObject answer = new JSONObject().put("SuccessInfo", reasons.length() == 0 ? "Success" : "Failed");
		if (reasons.length() > 0)
			answer.put("FailReasons", reasons);
		return keep("reseller", r, answer);
	}

	private Reply feedback(Request r) throws JSONException {
		JSONObject form;
		try {
			form = new JSONObject(r.param("json"));
		} catch (JSONException e) {
			return Reply.error(400, "json is not a feedback form");
		}
		if (form.optString("email").isEmpty() || form.optString("comments").isEmpty())
			return Reply.error(400, "email and comments are needed");
		return keep("feedback", r, new JSONObject().put("success", true));
	}

	private Reply phraseOfTheDay() {
		String today = new SimpleDateFormat("EEEE, MMMM d").format(new Date());
		return Reply.page("Phrase of the day", "<p>" + escape(today) + "</p>");
	}

	private Reply personalDictionaryPage(String aToken) {
		String user = iAccounts.userForToken(aToken);
		if (user == null)
			return new Reply(401, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><h1>Personal dictionary</h1>"
					+ "<p>Please sign in to see your personal dictionary.</p></body></html>");
		StringBuilder list = new StringBuilder("<ul>");
		for (String word : iGrammar.personalDictionary(user))
			list.append("<li>").append(escape(word)).append("</li>");
		return Reply.page("Personal dictionary", list.append("</ul>").toString());
	}

	private synchronized Reply keep(String aService, Request r, Object aAnswer) throws JSONException {
		iReceived.add(new JSONObject().put("service", aService).put("method", r.method).put("host", r.host)
				.put("path", r.path).put("query", new JSONObject(r.query)).put("body", r.body));
		return Reply.json(aAnswer);
	}

	/** What the taking-in services were sent, for the tests: GET /stand-in/received?service=uns */
	private synchronized Reply received(String aService) {
		JSONArray list = new JSONArray();
		for (JSONObject o : iReceived)
			if (aService.isEmpty() || aService.equals(o.optString("service")))
				list.put(o);
		return Reply.json(list);
	}

	static Map<String, String> parseQuery(String aRawQuery) throws UnsupportedEncodingException {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (aRawQuery == null)
			return query;
		for (String pair : aRawQuery.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (!query.containsKey(name))
				query.put(name, value);
		}
		return query;
	}

	static int parseInt(String aValue, int aDefault) {
		try {
			return Integer.parseInt(aValue.trim());
		} catch (NumberFormatException e) {
			return aDefault;
		}
	}

	static JSONObject serverException(String aType, String aMessage) throws JSONException {
		return new JSONObject().put("ExceptionType", aType).put("Message", aMessage);
	}

	static String escape(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static byte[] readAll(InputStream aIn) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = aIn.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
