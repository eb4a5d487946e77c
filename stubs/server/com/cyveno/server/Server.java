// Stand-in for the app's back end (shared/API.md): HTTP transport, routing, replies, sessions, clock and test hooks.
package com.cyveno.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Start: {@code java com.cyveno.server.Server <port>} or {@link #start(int)} in-process; the app's JVM then sets
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. Reached as an HTTP proxy (absolute-form URIs) or directly
 * (origin-form); routes on the path only. -Ddoudou.authcode=NNNNNN fixes every verification code.
 */
public class Server implements HttpHandler {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final String SESSION_MSG = "登录已失效，请重新登录！";

	final Store st;
	private final HttpServer http;
	private final ExecutorService pool;
	private long offset;
	String fixedCode = System.getProperty("doudou.authcode");
	private final Map<String, String> failNext = new HashMap<String, String>();

	/** A failed service: msg_casuseby + Chinese msg. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Fail(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static Fail fail(String msg) {
		return new Fail("0001", msg);
	}

	/** One service call: its fields (R8: absent, "" and "null" are all ""), uploaded files, the caller. */
	static final class Req {
		final Server srv;
		final Store st;
		final Map<String, String> f;
		final Map<String, byte[]> files;
		final long now;
		Store.User user;

		Req(Server srv, Map<String, String> f, Map<String, byte[]> files, long now) {
			this.srv = srv;
			this.st = srv.st;
			this.f = f;
			this.files = files;
			this.now = now;
		}

		String s(String k) {
			String v = f.get(k);
			return v == null || v.trim().equals("null") ? "" : v.trim();
		}

		long l(String k) {
			try {
				return Math.round(Double.parseDouble(s(k)));
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/** The session's user, or 0100. */
		Store.User me() {
			if (user == null) throw new Fail("0100", SESSION_MSG);
			return user;
		}
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	private Server(int port, long start) throws IOException {
		st = new Store(start);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		http.createContext("/", this);
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "doudou-server");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(pool);
	}

	/** Starts a fresh server (new state) on 127.0.0.1:port; port 0 picks a free one (see {@link #port()}). */
	public static Server start(int port) throws IOException {
		Server s = new Server(port, System.currentTimeMillis());
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("doudou back-end stand-in on 127.0.0.1:" + s.port()
				+ " (set -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port() + ")");
	}

	// ---- test hooks (never used by the app)

	/** The server's clock: real time plus what {@link #advanceClock} added. */
	public synchronized long now() {
		return System.currentTimeMillis() + offset;
	}

	/** Moves the server clock forward; deadlines that pass expire on the next request or {@link #runTimers()}. */
	public synchronized void advanceClock(long ms) {
		offset += ms;
	}

	/** Applies every expired deadline now (R9). */
	public synchronized void runTimers() {
		OrderApi.tick(st, now());
	}

	/** The last verification code issued for that phone (any purpose), or null. */
	public synchronized String lastAuthCode(String phone) {
		return st.lastCodes.get(phone);
	}

	/** Makes every code issued from now on equal to code (null: random again). Also -Ddoudou.authcode. */
	public synchronized void setFixedAuthCode(String code) {
		fixedCode = code;
	}

	/** Makes the next call of that service answer failure (msg_casuseby 0001) with msg. */
	public synchronized void failNext(String service, String msg) {
		failNext.put(service, msg);
	}

	/** trade_no of the last PUB_PAY, or "". */
	public synchronized String lastTradeNo() {
		return st.lastTrade;
	}

	/** The last stored report: reporter, business_type, business_id, report_id, report_content, time; null if none. */
	public synchronized String[] lastReport() {
		return st.reports.isEmpty() ? null : st.reports.get(st.reports.size() - 1);
	}

	/** Same as the provider's notice GET /app/pay_notify.shtml?trade_no=...; false for an unknown trade. */
	public synchronized boolean notifyPaid(String tradeNo) {
		long now = now();
		OrderApi.tick(st, now);
		return OrderApi.payNotify(st, tradeNo, now);
	}

	// ---- transport

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(); // absolute-form URIs too: the host is ignored
			byte[] body = readAll(ex.getRequestBody());
			Map<String, String> q = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			form(ex.getRequestURI().getRawQuery(), q, true);
			if (path == null) path = "/";
			if (path.equals("/app/service.shtml")) {
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				if (ct != null && ct.toLowerCase().startsWith("multipart/")) multipart(body, ct, q, files);
				else form(new String(body, StandardCharsets.ISO_8859_1), q, false);
				send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(service(q, files)).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/app/pay_notify.shtml")) {
				form(new String(body, StandardCharsets.ISO_8859_1), q, false);
				boolean ok;
				synchronized (this) {
					long now = now();
					OrderApi.tick(st, now);
					ok = OrderApi.payNotify(st, q.containsKey("trade_no") ? q.get("trade_no").trim() : "", now);
				}
				send(ex, ok ? 200 : 404, "text/plain;charset=UTF-8", (ok ? "success" : "fail").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/pub/pic_show.jsp")) {
				byte[] img;
				synchronized (this) {
					img = picture(q.get("file"));
				}
				if (img == null) send(ex, 404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, imageType(img), img);
			} else {
				String html;
				synchronized (this) {
					long now = now();
					OrderApi.tick(st, now);
					html = Pages.page(this, path, q, now);
				}
				if (html == null) send(ex, 404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** One service call: dispatch on service_name, always one flat JSON object (R3). */
	synchronized Map<String, Object> service(Map<String, String> q, Map<String, byte[]> files) {
		long now = now();
		OrderApi.tick(st, now);
		Req r = new Req(this, q, files, now);
		String name = r.s("service_name");
		// R2: the session's user, when sessionid is known and cust_id (user_id for uploads) agrees with it
		String uid = r.s("cust_id").isEmpty() ? r.s("user_id") : r.s("cust_id");
		String sessUser = st.sessions.get(r.s("sessionid"));
		if (sessUser != null && (uid.isEmpty() || uid.equals(sessUser))) r.user = st.user(sessUser);
		Map<String, Object> res = m("success", "true", "msg", "", "msg_casuseby", "", "systime", Store.fmt("yyyyMMdd HH:mm:ss", now));
		try {
			if (failNext.containsKey(name)) throw fail(failNext.remove(name));
			Map<String, Object> p = name.isEmpty() ? null : AccountApi.call(r, name);
			if (p == null && !name.isEmpty()) p = GoodsApi.call(r, name);
			if (p == null && !name.isEmpty()) p = OrderApi.call(r, name);
			if (p == null) throw new Fail("0002", "未知的服务请求！");
			for (Map.Entry<String, Object> e : p.entrySet()) if (!res.containsKey(e.getKey())) res.put(e.getKey(), e.getValue());
		} catch (Fail e) {
			res.put("success", "false");
			res.put("msg", e.getMessage());
			res.put("msg_casuseby", e.code);
		}
		return res;
	}

	/** pic_show.jsp: uploads and the generated reference pictures; anything else is null (404). */
	private byte[] picture(String file) {
		if (file == null) return null;
		file = file.trim();
		if (file.isEmpty() || file.equals("null") || file.contains("..") || file.startsWith("/")) return null;
		return st.files.get(file);
	}

	static String imageType(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
		if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
		if (b.length > 11 && b[8] == 'W' && b[9] == 'E' && b[10] == 'B') return "image/webp";
		return "image/jpeg";
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream o = ex.getResponseBody();
		o.write(b);
		o.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
		return o.toByteArray();
	}

	/** application/x-www-form-urlencoded (UTF-8); page queries carry search_key in GBK (§5). */
	static void form(String raw, Map<String, String> into, boolean gbkSearchKey) {
		if (raw == null || raw.isEmpty()) return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			String k = dec(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			String v = i < 0 ? "" : pair.substring(i + 1);
			into.put(k, dec(v, gbkSearchKey && k.equals("search_key") ? "GBK" : "UTF-8"));
		}
	}

	private static String dec(String s, String cs) {
		try {
			return URLDecoder.decode(s, cs);
		} catch (Exception e) {
			return s;
		}
	}

	/** multipart/form-data: text parts into fields, parts with a filename into files. */
	static void multipart(byte[] body, String ct, Map<String, String> fields, Map<String, byte[]> files) {
		int bi = ct.toLowerCase().indexOf("boundary=");
		if (bi < 0) return;
		String b = ct.substring(bi + 9).split(";")[0].trim();
		if (b.startsWith("\"")) b = b.substring(1, b.length() - 1);
		byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int hEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int nextB = indexOf(body, ("\r\n--" + b).getBytes(StandardCharsets.ISO_8859_1), start);
			if (hEnd < 0 || nextB < 0) break;
			String headers = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, hEnd + 4, nextB);
			String name = attr(headers, "name"), filename = attr(headers, "filename");
			if (name != null) {
				if (filename != null) files.put(name, content);
				else fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = nextB + 2;
		}
	}

	private static String attr(String headers, String a) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition")) continue;
			for (String part : line.split(";")) {
				part = part.trim();
				if (part.startsWith(a + "=")) {
					String v = part.substring(a.length() + 1);
					return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] h, byte[] n, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= h.length - n.length; i++) {
			for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
			return i;
		}
		return -1;
	}
}
