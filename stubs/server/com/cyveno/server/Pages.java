// Stand-in for the app's back end: the server-rendered pages the app's WebViews load, with their `obj` bridge calls (API.md §5).
package com.cyveno.server;

import com.cyveno.server.Store.Coupon;
import com.cyveno.server.Store.Eval;
import com.cyveno.server.Store.Goods;
import com.cyveno.server.Store.Order;
import com.cyveno.server.Store.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.cyveno.server.Store.str;
import static com.cyveno.server.Store.time;
import static com.cyveno.server.Store.yuan;

final class Pages {
	private static final String CSS = "body{font-family:sans-serif;margin:0;background:#f4f4f4;color:#333;font-size:14px}"
			+ "a{color:inherit;text-decoration:none}.top{background:#fff;padding:10px;font-size:16px;border-bottom:1px solid #ddd}"
			+ ".item{display:flex;background:#fff;margin:6px 0;padding:8px}.f{flex:1}.c{width:84px;height:84px;object-fit:cover;margin-right:8px;background:#ddd}"
			+ ".av{width:44px;height:44px;border-radius:22px;margin-right:8px;background:#ddd}.p{color:#e4393c}.g{color:#999;font-size:12px}"
			+ ".btn{display:inline-block;border:1px solid #e4393c;color:#e4393c;padding:2px 8px;border-radius:3px;margin:4px 6px 0 0}"
			+ ".off{border-color:#bbb;color:#bbb}.box{background:#fff;margin:6px 0;padding:10px}.big{width:100%;display:block;margin-bottom:4px}"
			+ ".empty{text-align:center;color:#999;padding:40px}";

	static String page(Server srv, String path, Map<String, String> q, long now) {
		Store st = srv.st;
		User v = st.user(st.sessions.get(arg(q, "sid")));
		if (path.equals("/shop/goods_detail.shtml")) return goodsDetail(st, v, q, now);
		if (path.equals("/client/detail.shtml")) return userDetail(st, arg(q, "cid"));
		if (path.equals("/ms/index.shtml")) return seckill(st, arg(q, "school_id"), now);
		if (path.equals("/search/goods_result.shtml")) return search(st, q);
		if (path.equals("/search/client_result.shtml")) return users(st, q);
		if (path.equals("/shop/goods_gather.shtml")) return gather(st, q);
		if (path.equals("/shop/promotion.shtml")) return promotion(st, arg(q, "pid"));
		if (!path.equals("/client/my_collect_see.shtml") && !path.equals("/client/my_friend.shtml")
				&& !path.equals("/shop/order_detail.shtml") && !path.equals("/client/pay_coupon.shtml")
				&& !path.equals("/shop/coupon_target.shtml")) return null;
		if (v == null) return shell("请先登录", "", "<div class=empty>请先登录</div>");
		if (path.equals("/client/my_collect_see.shtml")) return collects(st, v, arg(q, "tag").isEmpty() ? "1" : arg(q, "tag"));
		if (path.equals("/client/my_friend.shtml")) return friends(st, v, q);
		if (path.equals("/shop/order_detail.shtml")) return orderDetail(srv, v, arg(q, "oid"));
		if (path.equals("/client/pay_coupon.shtml")) return payCoupon(st, v, arg(q, "order_fund"), now);
		return couponTarget(st, v, q, now);
	}

	// ---- helpers

	private static String arg(Map<String, String> q, String k) {
		String s = q.get(k);
		return s == null || s.trim().equals("null") ? "" : s.trim();
	}

	static String h(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** obj.method('a','b'): the bridge call, string arguments. */
	static String call(String method, String... args) {
		StringBuilder b = new StringBuilder("obj.").append(method).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) b.append(',');
			b.append('\'').append(args[i].replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "\\n")
					.replace("<", "\\x3c")).append('\'');
		}
		return b.append(')').toString();
	}

	private static String a(String js, String inner, String cls) {
		return "<a href=\"javascript:void(0)\"" + (cls == null ? "" : " class=" + cls) + " onclick=\"" + h(js) + "\">" + inner + "</a>";
	}

	private static String img(String url, String cls) {
		return url.isEmpty() ? "<div class=" + cls + "></div>" : "<img class=" + cls + " src=\"/pub/pic_show.jsp?file=" + h(url) + "\">";
	}

	private static String shell(String title, String top, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
				+ "<title>" + h(title) + "</title><style>" + CSS + "</style></head><body>" + top + body + "</body></html>";
	}

	private static String back(String title) {
		return "<div class=top>" + a(call("backAction"), "&lt; ", null) + h(title) + "</div>";
	}

	private static String personal(Store st, User u) {
		return call("toPersonalDetailAction", u.id, u.nick, u.easemob, st.head(u));
	}

	private static String cover(Store st, Goods g) {
		return g.pics.isEmpty() ? "" : st.url(g.pics.get(0));
	}

	private static String statusText(Goods g) {
		return g.status.equals("2") ? "在售" : g.status.equals("3") ? "已下架" : g.status.equals("4") ? "交易中" : g.status.equals("5") ? "已售出" : "待上架";
	}

	/** One goods row: cover, title, price, school and condition; clicking it runs js. */
	private static String goodsRow(Store st, Goods g, String js, String extra) {
		long price = g.seckill ? g.skPrice : g.price;
		return "<div class=item>" + a(js, img(cover(st, g), "c"), null) + "<div class=f>" + a(js, "<b>" + h(g.title) + "</b>", null)
				+ "<div class=p>￥" + yuan(price) + (g.oldPrice > 0 ? " <s class=g>￥" + yuan(g.oldPrice) + "</s>" : "") + "</div>"
				+ "<div class=g>" + h(Store.nz(st.schoolNames.get(g.school))) + " " + h(Store.nz(st.degreeNames.get(g.degree))) + "</div>"
				+ extra + "</div></div>";
	}

	private static String goodsList(Store st, List<Goods> l, String empty) {
		StringBuilder b = new StringBuilder();
		for (Goods g : l) {
			User s = st.user(g.seller);
			b.append(goodsRow(st, g, call("toGoodsDetailAction", g.id, cover(st, g)),
					a(personal(st, s), "<span class=g>卖家：" + h(s.nick) + "</span>", null)));
		}
		return l.isEmpty() ? "<div class=empty>" + empty + "</div>" : b.toString();
	}

	private static String userRow(Store st, User u) {
		String js = personal(st, u);
		return "<div class=item>" + a(js, img(st.head(u), "av"), null) + "<div class=f>" + a(js, "<b>" + h(u.nick) + "</b>", null)
				+ "<div class=g>" + h(Store.nz(st.schoolNames.get(u.school))) + "</div></div></div>";
	}

	// ---- pages

	private static String collects(Store st, User v, String tag) {
		List<String> ids = new ArrayList<String>();
		for (String k : st.collects.keySet()) if (k.startsWith(v.id + "|")) ids.add(k.substring(k.indexOf('|') + 1));
		Collections.reverse(ids);
		StringBuilder b = new StringBuilder();
		for (String id : ids) {
			Goods g = st.goods.get(id);
			if (g == null) continue;
			User s = st.user(g.seller);
			String extra = "<div class=g>" + statusText(g) + " · 卖家：" + h(s.nick) + "</div>";
			if (!s.id.equals(v.id))
				extra += a(call("toContactSeller", s.easemob, s.nick, st.head(s), s.id, tag), "联系卖家", "btn");
			extra += a(call("toSimilarity", g.small, tag), "找相似", "btn");
			if (g.status.equals("2") && !s.id.equals(v.id)) extra += a(call("toOrderConfirm", g.id, tag), "立即购买", "btn");
			b.append(goodsRow(st, g, call("toGoodsDetailAction", g.id, cover(st, g), tag), extra));
		}
		return shell("我的收藏", back("我的收藏"), b.length() == 0 ? "<div class=empty>还没有收藏的宝贝</div>" : b.toString());
	}

	private static String friends(Store st, User v, Map<String, String> q) {
		User o = st.user(arg(q, "oid"));
		if (o == null) o = v;
		boolean follows = !arg(q, "tag").equals("0");
		List<String> ids = new ArrayList<String>();
		for (String k : st.follows.keySet()) {
			String[] p = k.split("\\|");
			if (p[follows ? 0 : 1].equals(o.id)) ids.add(p[follows ? 1 : 0]);
		}
		Collections.reverse(ids);
		StringBuilder b = new StringBuilder();
		for (String id : ids) if (st.user(id) != null) b.append(userRow(st, st.user(id)));
		String title = follows ? "我的关注" : "我的粉丝";
		return shell(title, "", b.length() == 0 ? "<div class=empty>" + (follows ? "还没有关注任何人" : "还没有粉丝") + "</div>" : b.toString());
	}

	private static String orderStatus(Order o) {
		String s = o.status, p = o.payStatus;
		if (s.equals("5")) return p.equals("4") ? "交易成功（到账情况：打款中）" : p.equals("5") ? "交易成功（到账情况：打款成功）" : "交易成功";
		if (s.equals("9")) return "交易关闭（已取消）";
		if (p.equals("6")) return "交易关闭（退款情况：退款中）";
		if (p.equals("7")) return "交易关闭（退款情况：退款成功）";
		return s.equals("1") ? "待付款" : s.equals("2") ? "待发货" : s.equals("3") ? "待收货" : s.equals("4") ? "待确认" : "交易关闭";
	}

	private static String row(String k, String v) {
		return v.isEmpty() ? "" : "<div>" + k + "：" + h(v) + "</div>";
	}

	private static String orderDetail(Server srv, User v, String oid) {
		Store st = srv.st;
		Order o = OrderApi.find(st, oid);
		if (o == null || !o.buyer.equals(v.id) && !o.seller.equals(v.id)) return shell("订单详情", "", "<div class=empty>订单不存在！</div>");
		boolean buyer = o.buyer.equals(v.id);
		User op = st.user(buyer ? o.seller : o.buyer);
		StringBuilder b = new StringBuilder("<div class=box><b>" + orderStatus(o) + "</b></div>");
		b.append("<div class=box>").append(a(personal(st, op), img(st.head(op), "av") + (buyer ? "卖家：" : "买家：") + h(op.nick), null)).append("</div>");
		b.append("<div class=item>").append(img(o.cover, "c")).append("<div class=f><b>").append(h(o.title)).append("</b><div class=g>")
				.append(h(o.desc)).append("</div></div></div><div class=box>");
		b.append(row("成交价", "￥" + yuan(o.deal)));
		if (o.couponAmt > 0) b.append(row("红包", "-￥" + yuan(o.couponAmt)));
		b.append(row("实付款", "￥" + yuan(o.pay)));
		if (!buyer) {
			double rate = Double.parseDouble(str(st.set, "service_rate"));
			long fee = o.deal <= 100 ? 0 : Math.round(o.deal * rate / 100);
			b.append(row("服务费", "￥" + yuan(fee))).append(row("实收", "￥" + yuan(o.deal - fee)));
		}
		b.append(row("订单编号", o.no)).append(row("下单时间", time(o.orderTime))).append(row("付款时间", time(o.payTime)))
				.append(row("发货时间", time(o.deliverTime))).append(row("收货时间", time(o.receiverTime)))
				.append(row("退款申请时间", time(o.refundTime))).append("</div><div class=box>")
				.append(row("收货人", o.dName + " " + o.dPhone)).append(row("收货地址", o.dAddr)).append("</div>");
		b.append(eval("买家评价", o.buyerEval)).append(eval("卖家评价", o.sellerEval));
		return shell("订单详情", "", b.toString());
	}

	private static String eval(String who, Eval e) {
		if (e == null) return "";
		String stars = "";
		for (int i = 0; i < 5; i++) stars += i < Integer.parseInt(e.degree.matches("[1-5]") ? e.degree : "4") ? "★" : "☆";
		return "<div class=box>" + who + "：<span class=p>" + stars + "</span> <span class=g>" + time(e.time) + "</span><div>"
				+ h(e.content) + "</div></div>";
	}

	private static String payCoupon(Store st, User v, String fund, long now) {
		long limit;
		try {
			limit = fund.isEmpty() ? Long.MAX_VALUE : Math.round(Double.parseDouble(fund));
		} catch (NumberFormatException e) {
			limit = Long.MAX_VALUE;
		}
		StringBuilder b = new StringBuilder();
		for (Coupon c : st.coupons.values()) {
			if (!c.user.equals(v.id) || !c.usedBy.isEmpty() || c.expires <= now) continue;
			String inner = "<div class=f><span class=p style=\"font-size:20px\">￥" + yuan(c.amount) + "</span> "
					+ h(str(st.camps.get(c.camp), "title")) + "<div class=g>" + cond(c.cond) + " · 有效期至" + time(c.expires) + "</div></div>";
			if (fund.isEmpty()) b.append("<div class=item>" + inner + "</div>");
			else b.append(c.cond <= limit ? "<div class=item>" + a(call("couponAction", c.id, "" + c.amount), inner, "f") + "</div>"
					: "<div class=\"item off\" style=\"color:#bbb\">" + inner + "</div>");
		}
		// PayCouponActivity (with order_fund) adds its bridge after the first load: reload once when obj is missing
		String script = "<script>if(!window.obj&&location.search.indexOf('r=1')<0)location.replace(location.href+(location.search?'&':'?')+'r=1');</script>";
		return shell("红包选择", "", (b.length() == 0 ? "<div class=empty>没有可用的红包</div>" : b.toString()) + (fund.isEmpty() ? "" : script));
	}

	private static String cond(long c) {
		return c > 0 ? "满" + yuan(c).replace(".00", "") + "元可用" : "无门槛";
	}

	private static String couponTarget(Store st, User v, Map<String, String> q, long now) {
		String school = arg(q, "school_id").isEmpty() ? v.school : arg(q, "school_id"), take = arg(q, "take"), msg = "";
		JsonObject c = st.camps.get(take);
		if (c != null && (str(c, "school_id").isEmpty() || str(c, "school_id").equals(school))) {
			if (claimed(st, v.id, take) != null) msg = "已领取";
			else if (c.get("quantity").getAsInt() > 0 && claimedCount(st, take) >= c.get("quantity").getAsInt()) msg = "已领完";
			else {
				Coupon n = new Coupon();
				n.id = st.next();
				n.user = v.id;
				n.camp = take;
				n.amount = c.get("amount").getAsLong();
				n.cond = c.get("condition_amount").getAsLong();
				n.time = now;
				n.expires = now + c.get("days").getAsLong() * Store.DAY;
				st.coupons.put(n.id, n);
				msg = "领取成功";
			}
		}
		StringBuilder b = new StringBuilder(msg.isEmpty() ? "" : "<div class=box><b class=p>" + msg + "</b></div>");
		for (JsonObject cp : st.camps.values()) {
			if (!str(cp, "school_id").isEmpty() && !str(cp, "school_id").equals(school)) continue;
			String id = str(cp, "id");
			String link = claimed(st, v.id, id) != null ? "<span class=\"btn off\">已领取</span>"
					: "<a class=btn href=\"?sid=" + h(arg(q, "sid")) + "&amp;school_id=" + h(school) + "&amp;take=" + h(id) + "\">领取</a>";
			b.append("<div class=item><div class=f><span class=p style=\"font-size:20px\">￥").append(yuan(cp.get("amount").getAsLong()))
					.append("</span> ").append(h(str(cp, "title"))).append("<div class=g>").append(cond(cp.get("condition_amount").getAsLong()))
					.append(" · 领取后").append(str(cp, "days")).append("天内有效</div></div>").append(link).append("</div>");
		}
		return shell("红包领取", "", b.toString());
	}

	private static Coupon claimed(Store st, String uid, String camp) {
		for (Coupon c : st.coupons.values()) if (c.user.equals(uid) && c.camp.equals(camp)) return c;
		return null;
	}

	private static int claimedCount(Store st, String camp) {
		int n = 0;
		for (Coupon c : st.coupons.values()) if (c.camp.equals(camp)) n++;
		return n;
	}

	private static String seckill(Store st, String school, long now) {
		StringBuilder b = new StringBuilder();
		for (Goods g : st.goods.values()) {
			if (!g.seckill || !(g.status.equals("2") || g.status.equals("4")) || !school.isEmpty() && !school.equals(g.school)) continue;
			String state = g.status.equals("4") ? "已被拍下" : now < g.skStart ? "未开始" : now <= g.skEnd ? "进行中" : "已结束";
			b.append(goodsRow(st, g, call("toGoodsDetailAction", g.id, cover(st, g), "1"),
					"<div class=g>原价￥" + yuan(g.price) + " · " + Store.fmt("MM-dd HH:mm", g.skStart) + " 至 "
							+ Store.fmt("MM-dd HH:mm", g.skEnd) + "</div><span class=btn>" + state + "</span>"));
		}
		return shell("秒杀", back("限时秒杀"), b.length() == 0 ? "<div class=empty>暂无秒杀商品</div>" : b.toString());
	}

	private static String search(Store st, Map<String, String> q) {
		String type = arg(q, "gtype"), key = arg(q, "search_key");
		List<Goods> l = new ArrayList<Goods>();
		for (Goods g : GoodsApi.onSale(st, arg(q, "school_id")))
			if ((type.isEmpty() || type.equals(g.small)) && (key.isEmpty() || g.title.contains(key) || g.desc.contains(key))) l.add(g);
		String title = !key.isEmpty() ? key : !type.isEmpty() ? Store.nz(st.typeNames.get(type)) : "宝贝";
		return shell(title, back(title), goodsList(st, l, "没有找到相关宝贝"));
	}

	private static String users(Store st, Map<String, String> q) {
		String key = arg(q, "search_key");
		StringBuilder b = new StringBuilder();
		for (User u : st.users.values()) if (u.nick.contains(key) || u.phone.equals(key)) b.append(userRow(st, u));
		return shell("找人", back(key.isEmpty() ? "找人" : key), b.length() == 0 ? "<div class=empty>没有找到相关用户</div>" : b.toString());
	}

	private static String gather(Store st, Map<String, String> q) {
		JsonObject ga = st.gathering(arg(q, "ggid"));
		List<Goods> l = new ArrayList<Goods>();
		if (ga != null) {
			List<String> types = new ArrayList<String>();
			for (JsonElement e : ga.getAsJsonArray("smalltypes")) types.add(e.getAsString());
			for (Goods g : GoodsApi.onSale(st, arg(q, "school_id"))) if (types.contains(g.small)) l.add(g);
		}
		return shell(ga == null ? "专场" : str(ga, "pic_name"), "", goodsList(st, l, "暂无宝贝"));
	}

	/** A banner or activity-title promotion, for a plain viewer: its name and picture. */
	private static String promotion(Store st, String pid) {
		JsonObject p = st.image(pid, "banners", "title");
		if (p == null) return shell("活动", "", "<div class=empty>活动不存在！</div>");
		return shell(str(p, "pic_name"), "", "<div class=box><b style=\"font-size:17px\">" + h(str(p, "pic_name")) + "</b></div>"
				+ img(str(p, "pic_url"), "big"));
	}

	private static String goodsDetail(Store st, User v, Map<String, String> q, long now) {
		Goods g = st.goods.get(arg(q, "gid"));
		if (g == null || g.status.equals("1") && (v == null || !v.id.equals(g.seller)))
			return shell("宝贝详情", "", "<div class=empty>商品不存在或已删除！</div>");
		g.views++;
		User s = st.user(g.seller);
		StringBuilder b = new StringBuilder("<div class=box>");
		for (String id : g.pics) b.append(img(st.url(id), "big"));
		for (String id : g.vouchers) b.append(img(st.url(id), "big"));
		b.append("</div><div class=box><b style=\"font-size:17px\">").append(h(g.title)).append("</b><div>");
		if (g.seckill) {
			String state = now < g.skStart ? "未开始" : now <= g.skEnd ? "进行中" : "已结束";
			b.append("<span class=p style=\"font-size:20px\">秒杀价￥").append(yuan(g.skPrice)).append("</span> <s class=g>￥")
					.append(yuan(g.price)).append("</s><div class=g>秒杀时间：").append(Store.fmt("yyyy-MM-dd HH:mm", g.skStart))
					.append(" 至 ").append(Store.fmt("yyyy-MM-dd HH:mm", g.skEnd)).append("（").append(state).append("）</div>");
		} else {
			b.append("<span class=p style=\"font-size:20px\">￥").append(yuan(g.price)).append("</span>");
			if (g.oldPrice > 0) b.append(" <s class=g>原价￥").append(yuan(g.oldPrice)).append("</s>");
		}
		b.append("</div><div class=g>").append(g.views).append("次浏览 · <span id=want>").append(st.collectCount(g.id))
				.append("</span>人想要").append(g.status.equals("2") ? "" : " · " + statusText(g)).append("</div></div><div class=box>")
				.append(row("成色", Store.nz(st.degreeNames.get(g.degree)))).append(row("分类", Store.nz(st.typeNames.get(g.big)) + " / " + Store.nz(st.typeNames.get(g.small))))
				.append(row("校区", Store.nz(st.schoolNames.get(g.school)))).append(row("发布时间", time(g.publish)))
				.append(g.status.equals("2") ? row("下架时间", time(g.end)) : "").append("<div>").append(h(g.desc)).append("</div></div>");
		b.append("<div class=box>").append(a(personal(st, s), img(st.head(s), "av") + "<b>" + h(s.nick) + "</b> <span class=g>"
				+ h(Store.nz(st.schoolNames.get(s.school))) + "</span>", null)).append("</div><div class=box>")
				.append(a(call("toReportPage", "2", g.id), "举报该宝贝", "btn"));
		if (v == null) b.append(a(call("toLoginPage"), "登录", "btn")).append("<span class=g>登录后可收藏和购买</span>");
		b.append("</div><script>function clickExtraWant(f){var e=document.getElementById('want');var n=(parseInt(e.innerHTML)||0)+(f=='1'?1:-1);"
				+ "e.innerHTML=n<0?0:n;}</script>");
		return shell(g.title, "", b.toString());
	}

	private static String userDetail(Store st, String cid) {
		User u = st.user(cid);
		if (u == null) return shell("用户详情", "", "<div class=empty>用户不存在！</div>");
		StringBuilder b = new StringBuilder("<div class=item>").append(img(st.head(u), "av")).append("<div class=f><b>").append(h(u.nick))
				.append("</b> ").append(u.sex.equals("2") ? "女" : "男").append("<div class=g>").append(h(Store.nz(st.schoolNames.get(u.school))))
				.append(" · 关注 ").append(AccountApi.count(st.follows, u.id, true)).append(" · 粉丝 ")
				.append(AccountApi.count(st.follows, u.id, false)).append("</div><div>").append(h(u.intro)).append("</div></div>")
				.append(a(call("toReportPage", "1", u.id), "举报", "btn")).append("</div><div class=box>");
		for (String id : u.photos) b.append(img(st.url(id), "c"));
		b.append("</div>");
		List<Goods> l = new ArrayList<Goods>();
		for (Goods g : GoodsApi.onSale(st, "")) if (g.seller.equals(u.id)) l.add(g);
		for (Goods g : l) b.append(goodsRow(st, g, call("toGoodsDetailAction", g.id, cover(st, g)), ""));
		if (l.isEmpty()) b.append("<div class=empty>暂无在售宝贝</div>");
		return shell(u.nick, "", b.toString());
	}
}
