/*
 * Replacement of the app's gateway server (digiPaperGateRESTWS), for runs and tests. Plain JDK.
 * Answers the gateway methods (.../servlet/gate?method=...) and serves the edition files, the RSS
 * feed and the web pages, all computed from the sample content folder (default
 * stubs/gateway/content), which is read anew on every request.
 * Run: java stubs/gateway/Gateway.java [--port 8081] [--content stubs/gateway/content]
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Gateway implements HttpHandler {
	public static final int PORT = 8081;
	private static final String[] DEVICES = { "iPhone", "iPad" };

	private final File content;
	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	/** getAccess: per user the hardware IDs granted in this run (they add to the stored count) */
	private final Map<String, Set<String>> devices = new HashMap<String, Set<String>>();

	/** One edition folder content/editions/NAME with its release.properties. */
	static class Edition {
		String name, lid, oid, datum, ticket;
		File dir;
	}

	public static void main(String[] args) throws IOException {
		int port = PORT;
		File content = new File("stubs/gateway/content");
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--content")) content = new File(args[i + 1]);
		}
		Gateway g = start(port, content);
		System.out.println("Gateway: http://127.0.0.1:" + g.getPort() + "/digiPaperGateRESTWS/servlet/gate, content " + content.getAbsolutePath());
	}

	/** Starts the server on 127.0.0.1 (port 0: a free one, see getPort). */
	public static Gateway start(int port, File content) throws IOException {
		return new Gateway(port, content);
	}

	private Gateway(int port, File content) throws IOException {
		this.content = content;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
		server.setExecutor(pool);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public void handle(HttpExchange ex) throws IOException {
		int code = 200;
		try {
			// the app builds ".../ident//seite_1.pdf": "//" counts as "/"
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
			if (path.endsWith("/servlet/gate")) {
				Map<String, String> p = params(ex);
				String xml = gate(str(p.get("method")), p, ex);
				if (xml == null) {
					code = 400;
					xml = "<table><error>unbekannte Methode: " + esc(str(p.get("method"))) + "</error></table>";
				}
				send(ex, code, "text/xml; charset=UTF-8", xml.getBytes("UTF-8"));
			} else {
				File f = file(path);
				if (f == null) code = 404;
				send(ex, code, f == null ? "text/plain" : type(f.getName()), f == null ? "nicht gefunden".getBytes() : read(new FileInputStream(f)));
			}
		} catch (Throwable e) {
			code = 500;
			send(ex, code, "text/plain; charset=UTF-8", String.valueOf(e).getBytes("UTF-8"));
		}
		if (code != 200) System.err.println("Gateway: " + code + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
	}

	/** /content/NAME[.iPhone|.iPad]/FILE (edition files), /rss.xml, /pages/FILE; null if missing. */
	private File file(String path) {
		String[] s = path.substring(1).split("/");
		for (int i = 0; i < s.length; i++)
			if (s[i].length() == 0 || s[i].startsWith(".")) return null;
		File f = null;
		if (s.length == 1 && s[0].equals("rss.xml")) f = new File(content, "rss.xml");
		else if (s.length == 2 && s[0].equals("pages")) f = new File(content, "pages/" + s[1]);
		else if (s.length == 3 && s[0].equals("content"))
			f = new File(content, "editions/" + s[1].replaceFirst("\\.(iPhone|iPad)$", "") + "/" + s[2]);
		return f != null && f.isFile() ? f : null;
	}

	/** The answer of one gateway method, computed from the content folder; null: unknown method. */
	private String gate(String method, Map<String, String> p, HttpExchange ex) throws Exception {
		Properties verlage = props(new File(content, "verlage.properties"));
		Properties users = props(new File(content, "users.properties"));
		List<Edition> editions = editions();
		StringBuilder sb = new StringBuilder("<table>");
		if (method.equals("getBase")) {
			String host = ex.getRequestHeaders().getFirst("Host");
			sb.append("<base>http://").append(esc(host != null ? host : "127.0.0.1:" + getPort())).append("/content</base>");
		} else if (method.equals("isAuth") || method.equals("getAccess")) {
			// GET: userBase64/passwordBase64; POST fallback of isAuth: user/password in plain
			String user = p.containsKey("userBase64") ? b64(p.get("userBase64")) : str(p.get("user"));
			String password = p.containsKey("passwordBase64") ? b64(p.get("passwordBase64")) : str(p.get("password"));
			String[] a = user.length() > 0 && users.getProperty(user) != null ? users.getProperty(user).split(";") : null;
			boolean ok = a != null && a[0].equals(password);
			if (method.equals("isAuth")) sb.append("<auth>").append(ok).append("</auth>");
			else if (!ok) sb.append("<access>false</access><error>Benutzer oder Passwort falsch</error>");
			else {
				// a device counts once; a new one is let in while the user has devices left
				int max = Integer.parseInt(a[1]);
				synchronized (devices) {
					Set<String> seen = devices(user);
					String hw = str(p.get("hardwareID"));
					ok = seen.contains(hw) || Integer.parseInt(a[2]) + seen.size() < max;
					if (ok) seen.add(hw);
					sb.append("<access>").append(ok).append("<user>").append(esc(user)).append("<maximum>").append(max)
						.append("</maximum><used>").append(Integer.parseInt(a[2]) + seen.size()).append("</used></user></access>");
				}
			}
		} else if (method.equals("getPublisherFirstContainerList") || method.equals("getPublisherList")) {
			// with a user: the publishers of his publications, else all; each with its newest edition
			Set<String> oids = rights(users, verlage, user(p));
			for (String bid : ids(verlage, "verlag.")) {
				Edition first = null;
				for (Edition ed : editions)
					if (first == null && oids.contains(ed.oid) && bid.equals(field(verlage, ed.oid, 0))) first = ed;
				if (first == null) continue;
				sb.append("<publisher.name publisher.bid=\"").append(bid).append("\">").append(esc(verlage.getProperty("verlag." + bid)));
				if (method.equals("getPublisherFirstContainerList"))
					sb.append("<dprelease.container>").append(first.name).append(".dpm</dprelease.container>");
				sb.append("</publisher.name>");
			}
		} else if (method.equals("getObjectList")) {
			Set<String> oids = rights(users, verlage, user(p));
			for (String oid : ids(verlage, "publikation."))
				if (oids.contains(oid) && field(verlage, oid, 0).equals(p.get("id")))
					sb.append("<dpobject.name dpobject.oid=\"").append(oid).append("\">").append(esc(field(verlage, oid, 1))).append("</dpobject.name>");
		} else if (method.equals("getReleaseList")) {
			for (Edition ed : editions)
				if (ed.oid.equals(p.get("id")))
					sb.append("<dprelease.datetime dprelease.lid=\"").append(ed.lid).append("\" dprelease.ticket=\"").append(esc(ed.ticket)).append("\">")
						.append(ed.datum).append("</dprelease.datetime>");
		} else if (method.equals("getContainer")) {
			Edition ed = find(editions, p.get("id"));
			if (ed == null) sb.append("<error>Ausgabe nicht gefunden</error>");
			else sb.append("<dprelease.container>").append(ed.name).append(".dpm</dprelease.container>");
		} else if (method.equals("getList")) {
			for (String bid : ids(verlage, "verlag.")) {
				sb.append("<publisher.name publisher.bid=\"").append(bid).append("\">").append(esc(verlage.getProperty("verlag." + bid)));
				for (String oid : ids(verlage, "publikation."))
					if (field(verlage, oid, 0).equals(bid)) {
						sb.append("<dpobject.name dpobject.oid=\"").append(oid).append("\">").append(esc(field(verlage, oid, 1)));
						for (Edition ed : editions)
							for (int i = 0; ed.oid.equals(oid) && i < DEVICES.length; i++)
								sb.append("<dprelease.datetime dprelease.device=\"").append(DEVICES[i]).append("\" dprelease.lid=\"").append(ed.lid).append("\">")
									.append(ed.datum).append("</dprelease.datetime>");
						sb.append("</dpobject.name>");
					}
				sb.append("</publisher.name>");
			}
		} else if (method.equals("getUsers") || method.equals("getRights")) {
			for (String user : ids(users, "")) {
				String[] a = users.getProperty(user).split(";");
				sb.append("<user>").append(esc(user));
				if (method.equals("getUsers")) {
					synchronized (devices) {
						sb.append("<maximum>").append(a[1]).append("</maximum><used>").append(Integer.parseInt(a[2]) + devices(user).size()).append("</used>");
					}
				} else {
					Set<String> oids = rights(users, verlage, user);
					for (String oid : ids(verlage, "publikation."))
						if (oids.contains(oid)) sb.append("<dpobject.name dpobject.oid=\"").append(oid).append("\">").append(esc(field(verlage, oid, 1))).append("</dpobject.name>");
				}
				sb.append("</user>");
			}
		} else if (method.equals("getSearchList")) {
			// one edition (id = lid); each hit nested pno/ptitle/ressort/reference/data
			Edition ed = find(editions, p.get("id"));
			for (String[] h : ed == null ? new ArrayList<String[]>() : search(ed, str(p.get("value"))))
				sb.append("<dpsearch.pno>").append(h[0]).append(hit(h, 1)).append("</dpsearch.pno>");
		} else if (method.equals("getExtSearchList")) {
			// all editions, or those of publisher bid / publication oid
			for (Edition ed : editions) {
				String bid = field(verlage, ed.oid, 0);
				if (bid.length() == 0 || p.containsKey("bid") && !bid.equals(p.get("bid")) || p.containsKey("oid") && !ed.oid.equals(p.get("oid"))) continue;
				for (String[] h : search(ed, str(p.get("value"))))
					sb.append("<dpsearch.bid>").append(bid).append("<dpsearch.bidname>").append(esc(verlage.getProperty("verlag." + bid)))
						.append("<dpsearch.oid>").append(ed.oid).append("<dpsearch.oidname>").append(esc(field(verlage, ed.oid, 1)))
						.append("<dpsearch.lid>").append(ed.lid).append("<dpsearch.datetime>").append(ed.datum).append(" 00:00:00.0")
						.append("<dpsearch.pno>").append(h[0]).append(hit(h, 1))
						.append("</dpsearch.pno></dpsearch.datetime></dpsearch.lid></dpsearch.oidname></dpsearch.oid></dpsearch.bidname></dpsearch.bid>");
			}
		} else {
			return null;
		}
		return sb.append("</table>").toString();
	}

	/** The nested search elements from ptitle on, each element's text before its child. */
	private static String hit(String[] h, int i) {
		String[] tag = { "", "ptitle", "ressort", "reference", "data" };
		if (i >= h.length) return "";
		return "<dpsearch." + tag[i] + ">" + esc(h[i]) + hit(h, i + 1) + "</dpsearch." + tag[i] + ">";
	}

	/**
	 * Searches the article texts of an edition (case ignored): per hit page position, article
	 * title, ressort, article name (digiPaper.xml pfad) and the text around the hit.
	 */
	private static List<String[]> search(Edition ed, String value) throws Exception {
		List<String[]> ret = new ArrayList<String[]>();
		String v = value.trim().toLowerCase(Locale.GERMAN);
		if (v.length() == 0) return ret;
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(ed.dir, "digiPaper.xml"));
		NodeList seiten = doc.getElementsByTagName("seite");
		for (int i = 0; i < seiten.getLength(); i++) {
			NodeList artikel = ((Element) seiten.item(i)).getElementsByTagName("artikel");
			for (int j = 0; j < artikel.getLength(); j++) {
				Element a = (Element) artikel.item(j);
				String pfad = a.getElementsByTagName("pfad").item(0).getTextContent();
				String ressort = a.getElementsByTagName("ressort").getLength() > 0 ? a.getElementsByTagName("ressort").item(0).getTextContent() : "";
				File f = new File(ed.dir, "article-" + pfad.replace(".xml", ".xhtml"));
				if (!f.isFile()) continue;
				String html = new String(read(new FileInputStream(f)), "UTF-8");
				String title = text(html.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
				String body = text(html.replaceAll("(?s).*?<body[^>]*>", ""));
				int at = body.toLowerCase(Locale.GERMAN).indexOf(v);
				if (at < 0) continue;
				int from = Math.max(0, at - 40), to = Math.min(body.length(), from + 150);
				ret.add(new String[] { String.valueOf(i + 1), title, ressort, pfad,
						(from > 0 ? "..." : "") + body.substring(from, to) + (to < body.length() ? "..." : "") });
			}
		}
		return ret;
	}

	/** Plain text of some markup. */
	private static String text(String html) {
		return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()
			.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	/** All editions (folders with release.properties), newest first. */
	private List<Edition> editions() throws IOException {
		List<Edition> ret = new ArrayList<Edition>();
		File[] dirs = new File(content, "editions").listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			File f = new File(dirs[i], "release.properties");
			if (!f.isFile()) continue;
			Properties r = props(f);
			Edition ed = new Edition();
			ed.name = dirs[i].getName();
			ed.dir = dirs[i];
			ed.lid = r.getProperty("lid", "");
			ed.oid = r.getProperty("oid", "");
			ed.datum = r.getProperty("datum", "");
			ed.ticket = r.getProperty("ticket", "FREE");
			ret.add(ed);
		}
		Collections.sort(ret, new Comparator<Edition>() {
			public int compare(Edition a, Edition b) {
				int c = b.datum.compareTo(a.datum);
				return c != 0 ? c : b.lid.compareTo(a.lid);
			}
		});
		return ret;
	}

	private static Edition find(List<Edition> editions, String lid) {
		for (Edition ed : editions)
			if (ed.lid.equals(lid)) return ed;
		return null;
	}

	/** The publications (oid) a user may read: all without a user, none for an unknown one. */
	private static Set<String> rights(Properties users, Properties verlage, String user) {
		Set<String> ret = new HashSet<String>();
		if (user.length() == 0) ret.addAll(ids(verlage, "publikation."));
		else if (users.getProperty(user) != null) {
			String[] a = users.getProperty(user).split(";");
			if (a.length > 3) Collections.addAll(ret, a[3].split(","));
		}
		return ret;
	}

	private Set<String> devices(String user) {
		Set<String> seen = devices.get(user);
		if (seen == null) devices.put(user, seen = new HashSet<String>());
		return seen;
	}

	/** The request's user: plain "user", else "userBase64", else "" (anonymous). */
	private static String user(Map<String, String> p) {
		String user = str(p.get("user"));
		return user.length() > 0 ? user : b64(p.get("userBase64"));
	}

	/** Field i of "publikation.OID=bid;Name", "" if unknown. */
	private static String field(Properties verlage, String oid, int i) {
		String[] s = verlage.getProperty("publikation." + oid, "").split(";");
		return i < s.length ? s[i] : "";
	}

	/** The keys with this prefix, without it, in numeric (else alphabetic) order. */
	private static List<String> ids(Properties p, String prefix) {
		List<String> ret = new ArrayList<String>();
		for (String k : p.stringPropertyNames())
			if (k.startsWith(prefix)) ret.add(k.substring(prefix.length()));
		Collections.sort(ret, new Comparator<String>() {
			public int compare(String a, String b) {
				return a.length() != b.length() && a.matches("\\d+") && b.matches("\\d+") ? a.length() - b.length() : a.compareTo(b);
			}
		});
		return ret;
	}

	private static Properties props(File f) throws IOException {
		Properties p = new Properties();
		if (!f.isFile()) return p;
		InputStreamReader in = new InputStreamReader(new FileInputStream(f), "UTF-8");
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	/** Query (UTF-8) and, for POST, the form body (its charset, else ISO-8859-1 as the app sends). */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), "UTF-8", p);
		if (ex.getRequestMethod().equals("POST")) {
			String type = str(ex.getRequestHeaders().getFirst("Content-Type"));
			String charset = type.indexOf("charset=") >= 0 ? type.substring(type.indexOf("charset=") + 8).trim() : "ISO-8859-1";
			parse(new String(read(ex.getRequestBody()), "ISO-8859-1"), charset, p);
		}
		return p;
	}

	private static void parse(String s, String charset, Map<String, String> p) throws UnsupportedEncodingException {
		if (s == null) return;
		String[] pairs = s.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (pairs[i].length() > 0)
				p.put(URLDecoder.decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq), charset), eq < 0 ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), charset));
		}
	}

	/** Base64 as the app sends it: with a trailing newline (and line breaks), "" if not Base64. */
	private static String b64(String s) {
		try {
			return s == null ? "" : new String(Base64.getMimeDecoder().decode(s.trim().replace(' ', '+')), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String type(String name) {
		String[][] types = { { ".xml", "text/xml; charset=UTF-8" }, { ".xhtml", "application/xhtml+xml; charset=UTF-8" },
				{ ".html", "text/html; charset=UTF-8" }, { ".css", "text/css; charset=UTF-8" }, { ".pdf", "application/pdf" },
				{ ".png", "image/png" }, { ".gif", "image/gif" }, { ".gz", "application/gzip" } };
		for (int i = 0; i < types.length; i++)
			if (name.endsWith(types[i][0])) return types[i][1];
		return "application/octet-stream";
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;)
				out.write(b, 0, n);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
