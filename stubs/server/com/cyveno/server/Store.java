// Stand-in for the app's back end: in-memory state, reference data (data.json beside this class) and shared helpers.
package com.cyveno.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Holds all in-memory state for the service calls and loads the reference data once, in the
 * constructor. The constructor turns the settings into millisecond periods, fills the school,
 * type, degree and campaign lookups, and paints one solid-colour PNG for each distinct "ref/"
 * string. It then creates the listed users, their photos and their goods, counting publish and
 * seckill times from the current minute. One counter, seq, feeds both next() ids and no() order
 * numbers, so a call to either moves both sequences on. The remaining helpers format times and fen
 * amounts and build the maps that goodsJson and picList return.
 */
final class Store {
	static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

	static final class User {
		String id, phone, pwd, nick = "", sex = "1", birth = "", intro = "", school = "", easemob, wx = "", token = "";
		String acctType = "0", wxAcc = "", wxName = "", zfbAcc = "", zfbName = "";
		List<String> photos = new ArrayList<String>();
	}

	static final class Pic {
		String id, url, type, biz = "", owner;
		long time;
	}

	static final class Goods {
		String id, seller, title, desc = "", school, big, small, degree = "", status;
		long price, oldPrice, deposit, publish, end, created, skPrice, skStart, skEnd;
		int days, views;
		boolean seckill;
		List<String> pics = new ArrayList<String>(), vouchers = new ArrayList<String>();
	}

	static final class Addr {
		String id, user, school, name, phone, addr;
		boolean def;
	}

	static final class Offer {
		long price, time;
	}

	static final class Eval {
		String degree, content;
		long time;
	}

	static final class Order {
		String id, no, goods, buyer, seller, title, desc, cover, coupon = "", dName, dPhone, dAddr;
		long oldPrice, deal, total, pay, couponAmt, couponCond;
		String status, payStatus, consultType = "1", consultReason = "", agreeRefund = "0", refundType = "";
		String refundReasonId = "", refundReason = "", refundDesc = "";
		long orderTime, payTime, deliverTime, receiverTime, refundTime, endDeadline, payDesc, refundDeadline;
		List<Offer> offers = new ArrayList<Offer>();
		boolean buyerDel, sellerDel;
		Eval buyerEval, sellerEval;
	}

	static final class Coupon {
		String id, user, camp;
		long amount, cond, expires, time;
		String usedBy = "";
	}

	static final class Trade {
		String no, type, biz, payment, title;
		long amount, created;
		boolean paid;
	}

	// state
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, String> sessions = new HashMap<String, String>();
	final Map<String, String[]> codes = new HashMap<String, String[]>(); // phone|purpose -> {code, expires}
	final Map<String, String> lastCodes = new HashMap<String, String>();
	final Map<String, Goods> goods = new LinkedHashMap<String, Goods>();
	final Map<String, Pic> pics = new LinkedHashMap<String, Pic>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>(); // pic_url -> bytes (uploads and generated refs)
	final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	final Map<String, Addr> addrs = new LinkedHashMap<String, Addr>();
	final Map<String, Long> follows = new LinkedHashMap<String, Long>(), blacks = new LinkedHashMap<String, Long>(),
			collects = new LinkedHashMap<String, Long>(); // "a|b" -> time
	final Map<String, Coupon> coupons = new LinkedHashMap<String, Coupon>();
	final Map<String, Trade> trades = new LinkedHashMap<String, Trade>();
	final List<String[]> reports = new ArrayList<String[]>();
	String lastTrade = "";
	long seq = 1000;

	// reference data
	final JsonObject ref, set;
	final Map<String, String> schoolNames = new HashMap<String, String>(), typeNames = new HashMap<String, String>(),
			typeParent = new HashMap<String, String>(), degreeNames = new HashMap<String, String>();
	final Map<String, JsonObject> camps = new LinkedHashMap<String, JsonObject>();
	final long payTimeout, confirmPeriod, refundTimeout, depositFen;

	Store(long now) {
		InputStream in = Store.class.getResourceAsStream("data.json");
		if (in == null) throw new IllegalStateException("data.json not found beside com.cyveno.server.Store");
		ref = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		set = ref.getAsJsonObject("settings");
		payTimeout = set.get("pay_timeout_min").getAsLong() * MIN;
		confirmPeriod = set.get("confirm_days").getAsLong() * DAY;
		refundTimeout = set.get("refund_timeout_hours").getAsLong() * HOUR;
		depositFen = set.get("deposit").getAsLong();
		for (JsonElement e : ref.getAsJsonArray("schools"))
			schoolNames.put(str(e, "schoolId"), str(e, "schoolName"));
		for (JsonElement e : ref.getAsJsonArray("goods_types")) {
			typeNames.put(str(e, "goods_type_id"), str(e, "goods_type_name"));
			for (JsonElement c : e.getAsJsonObject().getAsJsonArray("child_goods_type_list")) {
				typeNames.put(str(c, "goods_type_id"), str(c, "goods_type_name"));
				typeParent.put(str(c, "goods_type_id"), str(e, "goods_type_id"));
			}
		}
		for (JsonElement e : ref.getAsJsonArray("degrees"))
			degreeNames.put(str(e, "degree_id"), str(e, "degree_name"));
		for (JsonElement e : ref.getAsJsonArray("coupon_campaigns"))
			camps.put(str(e, "id"), e.getAsJsonObject());
		collectRefImages(ref);
		// the shipped seller and its goods (seckill ones among them)
		long minute = now / MIN * MIN;
		for (JsonElement e : ref.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = new User();
			u.id = next();
			u.phone = str(o, "phone");
			u.pwd = str(o, "password");
			u.nick = str(o, "nickname");
			u.sex = str(o, "sex");
			u.intro = str(o, "introduce");
			u.school = str(o, "school_id");
			u.easemob = "dd" + u.phone;
			for (JsonElement p : o.getAsJsonArray("photos"))
				u.photos.add(refPic(p.getAsString(), "3", u.id, now).id);
			users.put(u.id, u);
			for (JsonElement ge : o.getAsJsonArray("goods")) {
				JsonObject go = ge.getAsJsonObject();
				Goods g = new Goods();
				g.id = next();
				g.seller = u.id;
				g.title = str(go, "title");
				g.desc = str(go, "desc");
				g.school = str(go, "school_id");
				g.small = str(go, "smalltype_id");
				g.big = typeParent.get(g.small);
				g.degree = str(go, "degree_id");
				g.price = go.get("price").getAsLong();
				g.oldPrice = go.get("old_price").getAsLong();
				g.days = go.get("publish_days").getAsInt();
				g.status = "2";
				g.created = g.publish = minute - go.get("published_min_ago").getAsLong() * MIN;
				g.end = g.publish + g.days * DAY;
				g.views = go.get("views").getAsInt();
				if (go.has("seckill_price")) {
					g.seckill = true;
					g.skPrice = go.get("seckill_price").getAsLong();
					g.skStart = minute + go.get("seckill_start_min").getAsLong() * MIN;
					g.skEnd = minute + go.get("seckill_end_min").getAsLong() * MIN;
				}
				for (JsonElement p : go.getAsJsonArray("pics")) {
					Pic pic = refPic(p.getAsString(), "1", u.id, now);
					pic.biz = g.id;
					g.pics.add(pic.id);
				}
				goods.put(g.id, g);
			}
		}
	}

	private Pic refPic(String url, String type, String owner, long now) {
		Pic p = new Pic();
		p.id = next();
		p.url = url;
		p.type = type;
		p.owner = owner;
		p.biz = owner;
		p.time = now;
		pics.put(p.id, p);
		return p;
	}

	// every "ref/..." string of the data file is a placeholder picture: a solid colour PNG made here
	private void collectRefImages(JsonElement e) {
		if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) collectRefImages(en.getValue());
		} else if (e.isJsonArray()) {
			for (JsonElement c : e.getAsJsonArray()) collectRefImages(c);
		} else if (e.isJsonPrimitive() && e.getAsString().startsWith("ref/") && !files.containsKey(e.getAsString())) {
			String s = e.getAsString();
			int h = s.hashCode() * 0x9E3779B1;
			int rgb = 0x404040 | (h & 0xBFBFBF);
			files.put(s, s.contains("banner") ? png(320, 140, rgb) : png(120, 120, rgb));
		}
	}

	static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			byte[] row = new byte[1 + w * 3];
			for (int x = 0; x < w; x++) {
				row[1 + x * 3] = (byte) (rgb >> 16);
				row[2 + x * 3] = (byte) (rgb >> 8);
				row[3 + x * 3] = (byte) rgb;
			}
			for (int y = 0; y < h; y++) z.write(row);
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
			chunk(out, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] d) throws java.io.IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(new byte[] {(byte) (d.length >> 24), (byte) (d.length >> 16), (byte) (d.length >> 8), (byte) d.length});
		out.write(t);
		out.write(d);
		CRC32 c = new CRC32();
		c.update(t);
		c.update(d);
		long v = c.getValue();
		out.write(new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
	}

	String next() {
		return String.valueOf(++seq);
	}

	String no(long now) {
		return fmt("yyyyMMddHHmmss", now) + String.format("%04d", ++seq % 10000);
	}

	// ---- helpers shared by the service classes

	static String str(JsonElement o, String k) {
		JsonElement v = o.getAsJsonObject().get(k);
		return v == null || v.isJsonNull() ? "" : v.getAsString();
	}

	static String fmt(String pattern, long t) {
		return new SimpleDateFormat(pattern).format(new Date(t));
	}

	static String time(long t) { // display times; "" when the event has not happened
		return t == 0 ? "" : fmt("yyyy-MM-dd HH:mm:ss", t);
	}

	static String yuan(long fen) {
		return String.format("%d.%02d", fen / 100, fen % 100);
	}

	static String key(String a, String b) {
		return a + "|" + b;
	}

	User user(String id) {
		return users.get(id);
	}

	User byPhone(String phone) {
		for (User u : users.values()) if (u.phone.equals(phone)) return u;
		return null;
	}

	User byWx(String wx) {
		for (User u : users.values()) if (!wx.isEmpty() && u.wx.equals(wx)) return u;
		return null;
	}

	String head(User u) {
		return u == null || u.photos.isEmpty() ? "" : pics.get(u.photos.get(0)).url;
	}

	String url(String picId) {
		Pic p = pics.get(picId);
		return p == null ? "" : p.url;
	}

	List<Map<String, Object>> picList(List<String> ids) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (String id : ids) if (pics.containsKey(id)) l.add(Server.m("pic_id", id, "pic_url", url(id)));
		return l;
	}

	List<Map<String, Object>> orderPics(String orderNo, String type, String owner) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Pic p : pics.values())
			if (p.type.equals(type) && p.biz.equals(orderNo) && (owner == null || p.owner.equals(owner)))
				l.add(Server.m("pic_id", p.id, "pic_url", p.url, "pic_link_url", "", "pic_name", ""));
		return l;
	}

	int collectCount(String goodsId) {
		int n = 0;
		for (String k : collects.keySet()) if (k.endsWith("|" + goodsId)) n++;
		return n;
	}

	boolean seckillOn(Goods g, long now) {
		return g.seckill && now >= g.skStart && now <= g.skEnd;
	}

	/** The IndexGoods object: every field, always present. */
	Map<String, Object> goodsJson(Goods g, User viewer) {
		User s = user(g.seller);
		return Server.m("goods_id", g.id, "goods_status", g.status, "deposit", g.status.equals("1") ? "" + g.deposit : "0",
				"collect_count", "" + collectCount(g.id), "view_count", "" + g.views, "message_count", "0",
				"is_seckill", g.seckill ? "1" : "0", "seckill_price", "" + g.skPrice,
				"seckill_start_time", g.seckill ? fmt("yyyy-MM-dd HH:mm", g.skStart) : "",
				"seckill_end_time", g.seckill ? fmt("yyyy-MM-dd HH:mm", g.skEnd) : "",
				"old_price", "" + g.oldPrice, "price", "" + g.price, "publish_days", "" + g.days,
				"newold_degree_id", g.degree, "newold_degree_name", nz(degreeNames.get(g.degree)),
				"end_time", g.status.equals("2") ? time(g.end) : "", "publish_time", time(g.publish),
				"seller_id", g.seller, "nickname", s.nick, "easemob_username", s.easemob, "head_pic_url", head(s),
				"school_id", g.school, "school_name", nz(schoolNames.get(g.school)), "goods_title", g.title,
				"goods_desc", g.desc, "goods_cover_url", g.pics.isEmpty() ? "" : url(g.pics.get(0)),
				"bigtype_id", g.big, "bigtype_name", nz(typeNames.get(g.big)), "smalltype_id", g.small,
				"smalltype_name", nz(typeNames.get(g.small)),
				"iscollect", viewer != null && collects.containsKey(key(viewer.id, g.id)) ? "1" : "0",
				"goods_pic_ids", picList(g.pics), "voucher_pic_ids", picList(g.vouchers));
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}

	JsonArray arr(String name) {
		return ref.getAsJsonArray(name);
	}

	/** Reference images of a school: "banners", "title" or "acts". */
	JsonArray schoolImages(String school, String kind) {
		JsonObject all = ref.getAsJsonObject("school_images");
		JsonObject o = all.has(school) ? all.getAsJsonObject(school) : null;
		return o == null || !o.has(kind) ? new JsonArray() : o.getAsJsonArray(kind);
	}

	JsonObject gathering(String ggid) {
		return image(ggid, "acts");
	}

	/** A reference image of any school, by pic_id, among those kinds. */
	JsonObject image(String picId, String... kinds) {
		for (Map.Entry<String, JsonElement> e : ref.getAsJsonObject("school_images").entrySet())
			for (String kind : kinds)
				for (JsonElement a : e.getValue().getAsJsonObject().getAsJsonArray(kind))
					if (str(a, "pic_id").equals(picId)) return a.getAsJsonObject();
		return null;
	}
}
