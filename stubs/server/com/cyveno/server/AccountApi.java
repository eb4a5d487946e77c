// Stand-in for the app's back end: start-up data, accounts, profile, addresses, follows, blacklist, reports (API.md §4.1-4.3).
package com.cyveno.server;

import com.cyveno.server.Server.Req;
import com.cyveno.server.Store.Addr;
import com.cyveno.server.Store.User;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.cyveno.server.Server.fail;
import static com.cyveno.server.Server.m;
import static com.cyveno.server.Store.key;
import static com.cyveno.server.Store.nz;

final class AccountApi {
	private static final SecureRandom RND = new SecureRandom();
	private static final String BAD_CODE = "验证码错误或已过期！", REGISTERED = "该手机号码已注册！",
			UNREGISTERED = "该手机号码未注册！", WX_TAKEN = "该微信号已绑定其他账号！", NO_USER = "用户不存在！";

	static Map<String, Object> call(Req r, String name) {
		Store st = r.st;
		if (name.equals("PUB_CONNECTSERVER")) return m();
		if (name.equals("PUB_SCHOOLLIST"))
			return m("row_count", "" + st.arr("schools").size(), "school_list", st.arr("schools"));
		if (name.equals("PUB_DATA"))
			return m("newold_degree_list", st.arr("degrees"), "service_rate", Store.str(st.set, "service_rate"),
					"service_rate_desc", Store.str(st.set, "service_rate_desc"), "is_choose_school", Store.str(st.set, "is_choose_school"),
					"goods_type_list", st.arr("goods_types"), "report_list", st.arr("report_reasons"));
		if (name.equals("AUTHCODE")) return authcode(r);
		if (name.equals("REGISTER")) return register(r);
		if (name.equals("LOGIN")) return login(r);
		if (name.equals("LOGIN_OUT")) {
			if (r.user != null) st.sessions.remove(r.s("sessionid"));
			return m();
		}
		if (name.equals("FIND_PASSWORD")) {
			User u = st.byPhone(r.s("username"));
			if (u == null) throw fail(UNREGISTERED);
			checkPwd(r.s("new_password"));
			if (!code(r, u.phone, "find", r.s("authcode"), true)) throw fail(BAD_CODE);
			u.pwd = r.s("new_password");
			return m();
		}
		if (name.equals("MODIFY_PASSWORD")) {
			User u = r.me();
			if (!u.pwd.equals(r.s("old_password"))) throw fail("原密码错误！");
			checkPwd(r.s("new_password"));
			u.pwd = r.s("new_password");
			return m();
		}
		if (name.equals("MODIFY_MOBILE")) {
			User u = r.me();
			String phone = r.s("new_mobile_phone");
			if (!u.pwd.equals(r.s("old_password"))) throw fail("登录密码错误！");
			if (st.byPhone(phone) != null) throw fail(REGISTERED);
			if (!code(r, phone, "mobile", r.s("authcode"), true)) throw fail(BAD_CODE);
			u.phone = phone;
			return m();
		}
		if (name.equals("MY_BIND_WEIXIN")) {
			User u = r.me(), o = st.byWx(r.s("wx_id"));
			if (r.s("wx_id").isEmpty()) throw fail("微信授权失败！");
			if (o != null && o != u) throw fail(WX_TAKEN);
			u.wx = r.s("wx_id");
			u.token = r.s("access_token");
			return m();
		}
		if (name.equals("MY_PROCEED_BIND")) {
			User u = r.me();
			String t = r.s("type");
			if (t.equals("1")) {
				u.wxAcc = r.s("account_number");
				u.wxName = r.s("real_name");
			} else if (t.equals("2")) {
				u.zfbAcc = r.s("account_number");
				u.zfbName = r.s("real_name");
			} else throw new Server.Fail("0002", "请求参数错误！");
			u.acctType = t;
			return m();
		}
		if (name.equals("MY_PROFILE_EDIT")) {
			User u = r.me();
			if (r.f.containsKey("school_id") && !st.schoolNames.containsKey(r.s("school_id"))) throw fail("校区不存在！");
			if (r.f.containsKey("nickname")) u.nick = r.s("nickname");
			if (r.f.containsKey("sex")) u.sex = r.s("sex");
			if (r.f.containsKey("birthdate")) u.birth = r.s("birthdate");
			if (r.f.containsKey("introduce")) u.intro = r.s("introduce");
			if (r.f.containsKey("school_id")) u.school = r.s("school_id");
			return m();
		}
		if (name.equals("MY_INDEX_NUM")) {
			User u = r.me();
			String[] n = new String[6];
			for (int t = 1; t <= 6; t++) n[t - 1] = "" + (OrderApi.list(st, u.id, true, t).size() + OrderApi.list(st, u.id, false, t).size());
			int coupons = 0;
			for (Store.Coupon c : st.coupons.values()) if (c.user.equals(u.id) && c.usedBy.isEmpty() && c.expires > r.now) coupons++;
			return m("n_myfriend", "" + count(st.follows, u.id, true), "n_fans", "" + count(st.follows, u.id, false),
					"n_to_pay", n[0], "n_to_deliver", n[1], "n_to_receiver", n[2], "n_to_confirm", n[3], "n_to_refund", n[4],
					"n_to_evaluate", n[5], "n_mybuy", "" + OrderApi.list(st, u.id, true, 11).size(),
					"n_mysell", "" + OrderApi.list(st, u.id, false, 12).size(), "n_mypublish", "" + GoodsApi.mine(st, u.id, false).size(),
					"n_mycoupon", "" + coupons);
		}
		if (name.equals("MY_CLIENT_ADDR_LIST")) {
			User u = r.me();
			List<Object> l = new ArrayList<Object>();
			for (Addr a : st.addrs.values())
				if (a.user.equals(u.id))
					l.add(m("addrId", a.id, "schoolId", a.school, "deliveryName", a.name, "deliveryPhone", a.phone,
							"deliveryAddr", a.addr, "deliveryRemark", "", "isDefault", a.def ? "1" : "0"));
			return m("client_addr_list", l);
		}
		if (name.equals("MY_CLIENT_EDIT_ADDR")) return editAddr(r);
		if (name.equals("MY_FRIEND_EDIT")) {
			User u = r.me();
			List<String> ids = ids(r, u);
			String t = r.s("type");
			if (t.equals("3")) return m("iscollect", !ids.isEmpty() && st.follows.containsKey(key(u.id, ids.get(0))) ? "1" : "0");
			for (String id : ids) {
				if (t.equals("1")) {
					if (!st.follows.containsKey(key(u.id, id))) st.follows.put(key(u.id, id), r.now);
				} else if (t.equals("2")) st.follows.remove(key(u.id, id));
				else throw new Server.Fail("0002", "请求参数错误！");
			}
			return m();
		}
		if (name.equals("MY_BLACKLIST_EDIT")) {
			User u = r.me();
			List<String> ids = ids(r, u);
			String t = r.s("type");
			if (t.equals("3")) {
				String o = ids.isEmpty() ? "" : ids.get(0);
				return m("blackmine", st.blacks.containsKey(key(u.id, o)) ? "1" : "0",
						"blackother", st.blacks.containsKey(key(o, u.id)) ? "1" : "0");
			}
			for (String id : ids) {
				st.blacks.remove(key(u.id, id));
				if (t.equals("1")) st.blacks.put(key(u.id, id), r.now);
				else if (!t.equals("2")) throw new Server.Fail("0002", "请求参数错误！");
			}
			return m();
		}
		if (name.equals("MY_BLACKLIST")) {
			User u = r.me();
			List<Object> l = new ArrayList<Object>();
			for (Map.Entry<String, Long> e : st.blacks.entrySet()) {
				String[] k = e.getKey().split("\\|");
				User b = st.user(k[1]);
				if (k[0].equals(u.id) && b != null)
					l.add(m("user_id", b.id, "nickname", b.nick, "headpic_url", st.head(b), "easemob_username", b.easemob,
							"oper_time", Store.time(e.getValue())));
			}
			Collections.reverse(l);
			return m("blacklist_list", page(r, l));
		}
		if (name.equals("MY_ADDRESSBOOK_LIST")) {
			User u = r.me();
			List<Object> l = new ArrayList<Object>();
			Set<String> phones = new LinkedHashSet<String>();
			for (String p : r.s("mobile_phone").split(",")) if (!p.trim().isEmpty()) phones.add(p.trim());
			for (String p : phones) {
				User o = st.byPhone(p);
				if (o != null && o != u)
					l.add(m("user_id", o.id, "nickname", o.nick, "mobile_phone", o.phone, "head_pic_url", st.head(o),
							"is_my_friend", st.follows.containsKey(key(u.id, o.id)) ? "1" : "0"));
			}
			return m("addressbook_list", l);
		}
		if (name.equals("PUB_REPORT")) {
			User u = r.me();
			String t = r.s("business_type"), id = r.s("business_id");
			if (!(t.equals("1") && st.user(id) != null || t.equals("2") && st.goods.containsKey(id))) throw fail("举报对象不存在！");
			st.reports.add(new String[] {u.id, t, id, r.s("report_id"), r.s("report_content"), Store.time(r.now)});
			return m();
		}
		return null;
	}

	/** Rows of page page_now (from 1) of page_size rows; long arithmetic, page_size may be Integer.MAX_VALUE. */
	static <T> List<T> page(Req r, List<T> all) {
		long size = r.l("page_size"), p = r.l("page_now");
		if (size <= 0) size = 10;
		if (p <= 0) p = 1;
		long from = (p - 1) * size;
		if (from >= all.size()) return new ArrayList<T>();
		return new ArrayList<T>(all.subList((int) from, (int) Math.min(all.size(), from + size)));
	}

	static int count(Map<String, Long> rel, String uid, boolean asFirst) {
		int n = 0;
		for (String k : rel.keySet()) if (k.split("\\|")[asFirst ? 0 : 1].equals(uid)) n++;
		return n;
	}

	private static List<String> ids(Req r, User me) {
		List<String> l = new ArrayList<String>();
		for (String id : r.s("user_ids").split(",")) {
			id = id.trim();
			if (id.isEmpty() || id.equals(me.id) || l.contains(id)) continue;
			if (r.st.user(id) == null) throw fail(NO_USER);
			l.add(id);
		}
		return l;
	}

	private static void checkPwd(String p) {
		if (p.length() < 6 || p.length() > 32) throw fail("密码长度为6-32位！");
	}

	private static String purpose(String tos) {
		return tos.equals("10") || tos.equals("11") ? "reg" : tos.equals("12") ? "find" : tos.equals("13") ? "mobile" : null;
	}

	private static Map<String, Object> authcode(Req r) {
		String phone = r.s("phone"), tos = r.s("tos"), p = purpose(tos);
		if (p == null) throw new Server.Fail("0002", "请求参数错误！");
		if (!phone.matches("1\\d{10}")) throw fail("请输入正确的手机号码！");
		boolean known = r.st.byPhone(phone) != null;
		if (!p.equals("find") && known) throw fail(REGISTERED);
		if (p.equals("find") && !known) throw fail(UNREGISTERED);
		if (tos.equals("11")) {
			if (!code(r, phone, p, r.s("authcode"), false)) throw fail(BAD_CODE);
			return m();
		}
		String c = r.srv.fixedCode != null ? r.srv.fixedCode : String.format("%06d", RND.nextInt(1000000));
		r.st.codes.put(key(phone, p), new String[] {c, "" + (r.now + 10 * Store.MIN)});
		r.st.lastCodes.put(phone, c);
		// No SMS goes out here, unlike the real service: the code is only stored for ten minutes
		// and printed to standard output.
		System.out.println("AUTHCODE phone=" + phone + " tos=" + tos + " code=" + c);
		return m();
	}

	private static boolean code(Req r, String phone, String purpose, String code, boolean consume) {
		String[] c = r.st.codes.get(key(phone, purpose));
		boolean ok = c != null && c[0].equals(code) && Long.parseLong(c[1]) > r.now;
		if (ok && consume) r.st.codes.remove(key(phone, purpose));
		return ok;
	}

	private static Map<String, Object> register(Req r) {
		Store st = r.st;
		String phone = r.s("username"), wx = r.s("wx_id");
		if (!phone.matches("1\\d{10}")) throw fail("请输入正确的手机号码！");
		if (st.byPhone(phone) != null) throw fail(REGISTERED);
		checkPwd(r.s("password"));
		if (!wx.isEmpty() && st.byWx(wx) != null) throw fail(WX_TAKEN);
		if (!code(r, phone, "reg", r.s("authcode"), true)) throw fail(BAD_CODE);
		User u = new User();
		u.id = st.next();
		u.phone = phone;
		u.pwd = r.s("password");
		u.nick = r.s("nickname").isEmpty() ? "兜兜" + phone.substring(7) : r.s("nickname");
		u.sex = r.s("sex").equals("2") ? "2" : "1";
		u.school = r.s("school_id");
		u.easemob = "dd" + phone;
		u.wx = wx;
		u.token = r.s("access_token");
		st.users.put(u.id, u);
		return m();
	}

	private static Map<String, Object> login(Req r) {
		Store st = r.st;
		String wx = r.s("wx_id");
		User u;
		if (wx.isEmpty()) {
			u = st.byPhone(r.s("username"));
			if (u == null || !u.pwd.equals(r.s("password"))) throw fail("手机号或密码错误！");
		} else {
			u = st.byWx(wx);
			if (u == null) { // WeChat not bound yet: the app opens registration
				Map<String, Object> blank = receive(st, new User(), "");
				for (Map.Entry<String, Object> e : blank.entrySet()) e.setValue("");
				blank.put("is_valid", "1");
				blank.put("is_wx_id_binding", "2");
				return blank;
			}
			if (!r.s("access_token").isEmpty()) u.token = r.s("access_token");
		}
		String sid = UUID.randomUUID().toString().replace("-", "");
		st.sessions.put(sid, u.id);
		return receive(st, u, sid);
	}

	/** The LoginReceive fields. */
	static Map<String, Object> receive(Store st, User u, String sid) {
		return m("sessionid", sid, "user_id", nz(u.id), "sex", u.sex, "user_name", nz(u.phone), "birthdate", u.birth,
				"introduce", u.intro, "is_open_sesame_credit", "0", "school_id", u.school,
				"school_name", nz(st.schoolNames.get(u.school)), "mypic_url", st.head(u), "nickname", u.nick,
				"longitude", "", "latitude", "", "domain_no", nz(u.id), "wx_id", u.wx, "account_type", u.acctType,
				"wx_bind_account", u.wxAcc, "wx_bind_realname", u.wxName, "zfb_bind_account", u.zfbAcc,
				"zfb_bind_realname", u.zfbName, "easemob_username", nz(u.easemob), "is_valid", "1",
				"is_wx_id_binding", u.wx.isEmpty() ? "0" : "1");
	}

	private static Map<String, Object> editAddr(Req r) {
		Store st = r.st;
		User u = r.me();
		String t = r.s("type");
		Addr a = st.addrs.get(r.s("addr_id"));
		if (a != null && !a.user.equals(u.id)) a = null;
		if (t.equals("1") || t.equals("2")) {
			if (t.equals("2") && a == null) throw fail("地址不存在！");
			if (r.s("delivery_name").isEmpty() || r.s("delivery_phone").isEmpty() || r.s("delivery_addr").isEmpty())
				throw fail("请填写完整的收货信息！");
			if (t.equals("1")) {
				a = new Addr();
				a.id = st.next();
				a.user = u.id;
				st.addrs.put(a.id, a);
			}
			a.school = r.s("school_id");
			a.name = r.s("delivery_name");
			a.phone = r.s("delivery_phone");
			a.addr = r.s("delivery_addr");
			if (r.s("is_default").equals("1")) makeDefault(st, a);
			else a.def = false;
		} else if (t.equals("3")) {
			if (a == null) throw fail("地址不存在！");
			st.addrs.remove(a.id);
		} else if (t.equals("4")) {
			if (a == null) throw fail("地址不存在！");
			makeDefault(st, a);
		} else throw new Server.Fail("0002", "请求参数错误！");
		// a user with addresses always has one default
		Addr first = null;
		for (Addr x : st.addrs.values()) {
			if (!x.user.equals(u.id)) continue;
			if (x.def) return m();
			if (first == null) first = x;
		}
		if (first != null) first.def = true;
		return m();
	}

	private static void makeDefault(Store st, Addr a) {
		for (Addr x : st.addrs.values()) if (x.user.equals(a.user)) x.def = false;
		a.def = true;
	}
}
