// Stand-in for the app's back end: orders and their life cycle, timers, payment and the provider's notice (API.md §3, §4.6, §4.7, R9, R12).
package com.cyveno.server;

import com.cyveno.server.Server.Req;
import com.cyveno.server.Store.Addr;
import com.cyveno.server.Store.Coupon;
import com.cyveno.server.Store.Eval;
import com.cyveno.server.Store.Goods;
import com.cyveno.server.Store.Offer;
import com.cyveno.server.Store.Order;
import com.cyveno.server.Store.Trade;
import com.cyveno.server.Store.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.cyveno.server.Server.fail;
import static com.cyveno.server.Server.m;

final class OrderApi {
	static final String NO_ORDER = "订单不存在！", CHANGED = "订单状态已改变，请刷新后重试！";

	static Map<String, Object> call(Req r, String name) {
		Store st = r.st;
		if (name.equals("MY_ORDER_CREATE_ORDER")) return create(r);
		if (name.equals("ORDER_AMOUNT")) {
			User u = r.me();
			int t = (int) r.l("status");
			return m("buy_amount", "" + list(st, u.id, true, t).size(), "sell_amount", "" + list(st, u.id, false, t).size());
		}
		if (name.equals("MY_ORDER_ORDER_LIST")) {
			User u = r.me();
			int t = (int) r.l("type");
			boolean buyer = t == 11 || t != 12 && !r.s("buyorsell").equals("2");
			List<Order> l = list(st, u.id, buyer, t);
			List<Object> rows = new ArrayList<Object>();
			for (Order o : AccountApi.page(r, l)) rows.add(row(st, o, u, r.now));
			return m("row_count", l.size(), "server_time", r.now, "order_list", rows);
		}
		if (name.equals("MY_ORDER_ORDER_INFO")) {
			User u = r.me();
			return detail(st, party(st, r.s("order_no"), u), u, r.now);
		}
		if (name.equals("MY_ORDER_DISPOSE")) return dispose(r);
		if (name.equals("MY_ORDER_CONSULT")) {
			User u = r.me();
			Order o = party(st, r.s("order_no"), u);
			String t = r.s("type");
			if (!o.buyer.equals(u.id) || !o.status.equals("4") || !o.consultType.equals(t.equals("1") ? "1" : "5")
					|| !t.equals("1") && !t.equals("2")) throw fail(CHANGED);
			long price = r.l("consult_price");
			if (price <= 0) throw fail("请输入协商价格！");
			if (price >= o.deal) throw fail("协商价格不能大于等于商品原价，请重新输入！");
			if (!o.coupon.isEmpty() && price < o.couponCond) throw fail("协商价格不能低于红包满减条件");
			Offer of = new Offer();
			of.price = price;
			of.time = r.now;
			o.offers.add(of);
			if (t.equals("1")) o.consultReason = r.s("reason") + (r.s("desc").isEmpty() ? "" : "，" + r.s("desc"));
			o.consultType = t.equals("1") ? "2" : "3";
			return m();
		}
		if (name.equals("MY_ORDER_REFUND")) {
			User u = r.me();
			Order o = party(st, r.s("order_no"), u);
			String t = r.s("type");
			if (!t.equals("1") && !t.equals("2")) throw new Server.Fail("0002", "请求参数错误！");
			if (!o.buyer.equals(u.id) || !"234".contains(o.status)) throw fail(CHANGED);
			o.refundType = t;
			o.refundReasonId = r.s("reason_id").isEmpty() ? "1" : r.s("reason_id");
			o.refundReason = r.s("reason");
			o.refundDesc = r.s("desc");
			o.refundTime = r.now;
			o.agreeRefund = "0";
			if (o.status.equals("2")) refunded(st, o, r.now); // 直接退款，无需卖家确认
			else {
				o.status = o.payStatus = "6";
				o.payDesc = 0;
				o.refundDeadline = t.equals("1") ? r.now + st.refundTimeout : 0;
			}
			return m();
		}
		if (name.equals("MY_ORDER_EVALUATE")) {
			User u = r.me();
			Order o = party(st, r.s("order_no"), u);
			if (!o.status.equals("5")) throw fail(CHANGED);
			boolean buyer = o.buyer.equals(u.id);
			if ((buyer ? o.buyerEval : o.sellerEval) != null) throw fail("您已评价过该订单！");
			Eval e = new Eval();
			e.degree = r.s("degree").isEmpty() ? "4" : r.s("degree");
			e.content = r.s("content");
			e.time = r.now;
			if (buyer) o.buyerEval = e;
			else o.sellerEval = e;
			return m();
		}
		if (name.equals("PUB_PAY")) return pay(r);
		return null;
	}

	static Order find(Store st, String noOrId) {
		for (Order o : st.orders.values()) if (o.no.equals(noOrId) || o.id.equals(noOrId)) return o;
		return null;
	}

	static Order party(Store st, String noOrId, User u) {
		Order o = find(st, noOrId);
		if (o == null || !o.buyer.equals(u.id) && !o.seller.equals(u.id)) throw fail(NO_ORDER);
		return o;
	}

	/** Order list `t` (1-6, 11, 12; §3.2) for one side of the user, newest first. */
	static List<Order> list(Store st, String uid, boolean buyer, int t) {
		List<Order> l = new ArrayList<Order>();
		for (Order o : st.orders.values()) {
			if (!(buyer ? o.buyer : o.seller).equals(uid) || (buyer ? o.buyerDel : o.sellerDel)) continue;
			String s = o.status;
			boolean in = t >= 1 && t <= 4 ? s.equals("" + t) : t == 5 ? s.equals("6")
					: t == 6 ? s.equals("5") && (buyer ? o.buyerEval : o.sellerEval) == null
					: (t == 11 && buyer || t == 12 && !buyer) && (s.equals("5") || s.equals("7") || s.equals("9"));
			if (in) l.add(o);
		}
		Collections.reverse(l);
		return l;
	}

	static long consultPrice(Order o) {
		return o.offers.isEmpty() ? 0 : o.offers.get(o.offers.size() - 1).price;
	}

	/** A MineOrder row, as seen by u. */
	static Map<String, Object> row(Store st, Order o, User u, long now) {
		boolean buyer = o.buyer.equals(u.id);
		User op = st.user(buyer ? o.seller : o.buyer);
		return m("order_id", o.id, "order_no", o.no, "goods_id", o.goods, "goods_title", o.title, "goods_desc", o.desc,
				"goods_cover_url", o.cover, "order_status", o.status, "pay_status", o.payStatus, "deal_price", "" + o.deal,
				"total_amount", "" + o.total, "pay_amount", "" + o.pay, "consult_price", "" + consultPrice(o),
				"consult_type", o.consultType, "buyer_id", o.buyer, "seller_id", o.seller,
				"opposite_headphoto_url", st.head(op), "opposite_nickname", op.nick, "opposite_easemob_username", op.easemob,
				"agree_refund", o.agreeRefund, "refund_type", o.refundType,
				"feed_status", (buyer ? o.buyerEval : o.sellerEval) != null ? "1" : "0",
				"pay_desc", o.status.equals("4") ? o.payDesc : 0L, "refund_time_desc", o.status.equals("6") ? o.refundDeadline : 0L,
				"server_time", now, "order_end_time", o.status.equals("1") ? o.endDeadline : 0L);
	}

	/** MineOrderDetail, all at top level. */
	static Map<String, Object> detail(Store st, Order o, User u, long now) {
		User op = st.user(o.buyer.equals(u.id) ? o.seller : o.buyer);
		List<Object> hist = new ArrayList<Object>();
		for (int i = 0; i < o.offers.size() - 1; i++)
			hist.add(m("history_consult_price", "" + o.offers.get(i).price, "is_consult_price", false));
		return m("goods_id", o.goods, "goods_title", o.title, "goods_desc", o.desc, "goods_cover_url", o.cover,
				"goods_price", "" + o.deal, "old_price", "" + o.oldPrice, "opposite_userid", op.id,
				"opposite_easemob_username", op.easemob, "opposite_headphoto_url", st.head(op), "opposite_nickname", op.nick,
				"delivery_man", o.dName, "mobile_phone", o.dPhone, "delivery_addr", o.dAddr,
				"order_time", Store.time(o.orderTime), "pay_time", Store.time(o.payTime), "deliver_time", Store.time(o.deliverTime),
				"receiver_time", Store.time(o.receiverTime), "refund_apply_time", Store.time(o.refundTime), "order_no", o.no,
				"pay_amount", "" + o.pay, "total_amount", "" + o.total, "deal_price", "" + o.deal,
				"consult_price", "" + consultPrice(o), "coupon_amount", "" + o.couponAmt, "coupon_condition_amount", "" + o.couponCond,
				"refund_price", "" + o.pay, "refund_coupon_price", "" + o.couponAmt, "refund_type", o.refundType,
				"refund_reason", o.refundReasonId, "refund_desc", o.refundDesc, "consult_reason", o.consultReason,
				"server_time", now, "order_end_time", o.status.equals("1") ? o.endDeadline : 0L,
				"refund_remain_time", o.status.equals("6") ? o.refundDeadline : 0L,
				"history_consult_price_list", hist, "consult_pic_list", st.orderPics(o.no, "4", null),
				"refund_pic_list", st.orderPics(o.no, "5", null));
	}

	private static Map<String, Object> create(Req r) {
		Store st = r.st;
		User u = r.me();
		Addr a = st.addrs.get(r.s("addr_id"));
		if (a == null || !a.user.equals(u.id)) throw fail("请设置收货地址！");
		Goods g = st.goods.get(r.s("goods_id"));
		if (g != null && g.seller.equals(u.id)) throw fail("不能购买自己发布的商品！");
		if (g != null && g.status.equals("4")) throw fail("对不起，该商品已被拍下!");
		if (g == null || !g.status.equals("2")) throw fail("该商品已下架或已售出！");
		if (g.seckill && !st.seckillOn(g, r.now)) throw fail("不在秒杀时间内，不能以秒杀价购买该商品！");
		long price = g.seckill ? g.skPrice : g.price;
		Coupon c = null;
		if (!r.s("coupon_id").isEmpty()) {
			c = st.coupons.get(r.s("coupon_id"));
			if (c == null || !c.user.equals(u.id) || !c.usedBy.isEmpty() || c.expires <= r.now || price < c.cond)
				throw fail("红包不可用！");
		}
		Order o = new Order();
		o.id = st.next();
		o.no = st.no(r.now);
		o.goods = g.id;
		o.buyer = u.id;
		o.seller = g.seller;
		o.title = g.title;
		o.desc = g.desc;
		o.cover = g.pics.isEmpty() ? "" : st.url(g.pics.get(0));
		o.oldPrice = g.oldPrice;
		o.deal = o.total = price;
		if (c != null) {
			o.coupon = c.id;
			o.couponAmt = c.amount;
			o.couponCond = c.cond;
			c.usedBy = o.no;
		}
		o.pay = Math.max(0, o.total - o.couponAmt);
		o.dName = a.name;
		o.dPhone = a.phone;
		o.dAddr = a.addr;
		o.orderTime = r.now;
		if (o.pay == 0) { // nothing to pay: straight to 待发货
			o.status = o.payStatus = "2";
			o.payTime = r.now;
		} else {
			o.status = o.payStatus = "1";
			o.endDeadline = r.now + st.payTimeout;
		}
		g.status = "4";
		st.orders.put(o.id, o);
		return m("order_no", o.no);
	}

	private static Map<String, Object> dispose(Req r) {
		Store st = r.st;
		User u = r.me();
		Order o = party(st, r.s("order_no"), u);
		boolean buyer = o.buyer.equals(u.id);
		String s = o.status, t = r.s("type");
		boolean ok;
		if (t.equals("1")) {
			if (ok = buyer && s.equals("1")) cancel(st, o, r.now);
		} else if (t.equals("2")) {
			if (ok = !buyer && s.equals("2")) {
				o.status = "3";
				o.deliverTime = r.now;
			}
		} else if (t.equals("3")) {
			if (ok = buyer && s.equals("3")) {
				o.status = "4";
				o.receiverTime = r.now;
				o.payDesc = r.now + st.confirmPeriod;
			}
		} else if (t.equals("4") || t.equals("7")) {
			if (ok = buyer && s.equals("4")) deal(st, o);
		} else if (t.equals("5") || t.equals("6")) {
			if (ok = !buyer && s.equals("4") && (o.consultType.equals("2") || o.consultType.equals("3")))
				o.consultType = t.equals("5") ? "4" : "5";
		} else if (t.equals("8")) {
			if (ok = !buyer && s.equals("6")) refunded(st, o, r.now);
		} else if (t.equals("9")) {
			if (ok = !buyer && s.equals("6") && o.refundType.equals("2")) {
				o.status = "4";
				o.payStatus = "2";
				o.agreeRefund = "2";
				o.refundType = "";
				o.refundDeadline = 0;
				o.payDesc = r.now + st.confirmPeriod;
			}
		} else if (t.equals("10")) {
			if (ok = s.equals("5") || s.equals("7") || s.equals("9")) {
				if (buyer) o.buyerDel = true;
				else o.sellerDel = true;
			}
		} else throw new Server.Fail("0002", "请求参数错误！");
		if (!ok) throw fail(CHANGED);
		return m();
	}

	/** Cancelled (by the buyer or the payment timeout): 9, goods back on sale, coupon free again. */
	static void cancel(Store st, Order o, long now) {
		o.status = "9";
		o.endDeadline = 0;
		goodsBack(st, o, now, "2");
		freeCoupon(st, o);
	}

	/** The buyer confirmed the deal (or its timer ran out): 5, paid out to the seller. */
	static void deal(Store st, Order o) {
		o.status = "5";
		o.payStatus = "5";
		o.payDesc = 0;
		if (o.consultType.equals("4")) o.deal = consultPrice(o);
		Goods g = st.goods.get(o.goods);
		if (g != null) g.status = "5";
	}

	/** Refund done: 7, goods off shelf, coupon free again. */
	static void refunded(Store st, Order o, long now) {
		o.status = o.payStatus = "7";
		o.refundDeadline = 0;
		o.payDesc = 0;
		goodsBack(st, o, now, "3");
		freeCoupon(st, o);
	}

	private static void goodsBack(Store st, Order o, long now, String to) {
		Goods g = st.goods.get(o.goods);
		if (g != null && g.status.equals("4")) g.status = to.equals("2") && g.end <= now ? "3" : to;
	}

	private static void freeCoupon(Store st, Order o) {
		Coupon c = st.coupons.get(o.coupon);
		if (c != null && c.usedBy.equals(o.no)) c.usedBy = "";
	}

	/** R9: every deadline that has passed takes effect. */
	static void tick(Store st, long now) {
		for (Iterator<String[]> it = st.codes.values().iterator(); it.hasNext(); )
			if (Long.parseLong(it.next()[1]) <= now) it.remove();
		for (Order o : st.orders.values()) {
			if (o.status.equals("1") && o.endDeadline > 0 && o.endDeadline <= now) cancel(st, o, now);
			else if (o.status.equals("4") && o.payDesc > 0 && o.payDesc <= now) deal(st, o); // 已自动打款给卖家
			else if (o.status.equals("6") && o.refundDeadline > 0 && o.refundDeadline <= now) refunded(st, o, now); // 已自动退款
		}
		for (Goods g : st.goods.values()) if (g.status.equals("2") && g.end <= now) g.status = "3";
	}

	private static Map<String, Object> pay(Req r) {
		Store st = r.st;
		User u = r.me();
		String bt = r.s("business_type"), no = r.s("business_no");
		Trade t = new Trade();
		if (bt.equals("1")) {
			Order o = find(st, no);
			if (o == null || !o.buyer.equals(u.id) || !o.status.equals("1")) throw fail("订单已支付或已关闭！");
			t.biz = o.no;
			t.amount = o.pay;
			t.title = "兜兜订单-" + o.title;
		} else if (bt.equals("2")) {
			Goods g = st.goods.get(no);
			if (g == null || !g.seller.equals(u.id) || !g.status.equals("1")) throw fail("该宝贝无需支付保证金！");
			t.biz = g.id;
			t.amount = g.deposit;
			t.title = "兜兜保证金-" + g.title;
		} else throw new Server.Fail("0002", "请求参数错误！");
		t.no = st.no(r.now);
		t.type = bt;
		t.payment = r.s("payment").equals("1") ? "1" : "2";
		t.created = r.now;
		st.trades.put(t.no, t);
		st.lastTrade = t.no;
		String ret = "/app/pay_notify.shtml?trade_no=" + t.no;
		if (t.payment.equals("2"))
			return m("trade_no", t.no, "pay_amount", "" + t.amount, "pay_title", t.title, "pay_time", Store.time(t.created),
					"return_url", ret);
		String nonce = java.util.UUID.randomUUID().toString().replace("-", "");
		// The prepay_id here is made locally by putting "wx" before the trade number, and new_sign
		// comes from a string hash plus part of the nonce. WeChat Pay, by contrast, issues
		// prepay_id from its own unified-order call, and the app-side signature is computed from
		// the request fields with the merchant's API key.
		return m("appid", Store.str(st.set, "wx_appid"), "mch_id", Store.str(st.set, "wx_mch_id"), "prepay_id", "wx" + t.no,
				"nonce_str", nonce, "timestamp", "" + r.now / 1000, "package", "Sign=WXPay",
				"new_sign", Integer.toHexString((t.no + nonce).hashCode()) + nonce.substring(0, 24), "trade_no", t.no,
				"return_url", ret, "pay_amount", "" + t.amount, "pay_title", t.title, "pay_time", Store.time(t.created));
	}

	/** R12: the provider's notice. First notice: the business becomes paid if it still can; repeats change nothing. */
	static boolean payNotify(Store st, String tradeNo, long now) {
		Trade t = st.trades.get(tradeNo);
		if (t == null) return false;
		if (t.paid) return true;
		t.paid = true;
		if (t.type.equals("1")) {
			Order o = find(st, t.biz);
			if (o != null && o.status.equals("1")) {
				o.status = o.payStatus = "2";
				o.payTime = now;
				o.endDeadline = 0;
			}
		} else {
			Goods g = st.goods.get(t.biz);
			if (g != null && g.status.equals("1")) GoodsApi.publish(g, now);
		}
		return true;
	}
}
