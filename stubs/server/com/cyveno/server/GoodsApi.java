// Stand-in for the app's back end: goods lists, detail, disposal, publishing and images (API.md §4.4, §4.5, §6).
package com.cyveno.server;

import com.cyveno.server.Server.Req;
import com.cyveno.server.Store.Goods;
import com.cyveno.server.Store.Order;
import com.cyveno.server.Store.Pic;
import com.cyveno.server.Store.User;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.cyveno.server.Server.fail;
import static com.cyveno.server.Server.m;
import static com.cyveno.server.Store.key;

final class GoodsApi {
	static final String NO_GOODS = "商品不存在或已删除！", NO_PIC = "图片不存在！";

	static Map<String, Object> call(Req r, String name) {
		if (name.equals("PUB_GOODS_LIST")) return goodsList(r);
		if (name.equals("GOODS_DETAIL")) {
			Goods g = r.st.goods.get(r.s("goods_id"));
			if (g == null || g.status.equals("1") && (r.user == null || !r.user.id.equals(g.seller))) throw fail(NO_GOODS);
			return m("goods_detail", r.st.goodsJson(g, r.user));
		}
		if (name.equals("MY_GOODS_DISPOSE")) return dispose(r);
		if (name.equals("MY_GOODS_ISSUE")) return issue(r);
		if (name.equals("PUB_UPLOADIMAGE")) return upload(r);
		if (name.equals("PUB_GETIMAGE")) return getImage(r);
		if (name.equals("PUB_EDITIMAGE")) return editImage(r);
		if (name.equals("PUB_EDIT_IMAGEORDER")) {
			User u = r.me();
			List<String> ids = new ArrayList<String>();
			for (String id : r.s("pic_ids").split(",")) if (!id.trim().isEmpty()) ids.add(id.trim());
			if (r.s("type").equals("1")) {
				Goods g = r.st.goods.get(r.s("business_no"));
				if (g == null || !g.seller.equals(u.id)) throw fail(NO_GOODS);
				reorder(g.pics, ids);
			} else reorder(u.photos, ids);
			return m();
		}
		return null;
	}

	/** The seller's own goods: awaiting deposit (type 3) or published, status 2/3/4 (type 4); newest first. */
	static List<Goods> mine(Store st, String uid, boolean awaiting) {
		List<Goods> l = new ArrayList<Goods>();
		for (Goods g : st.goods.values())
			if (g.seller.equals(uid) && (awaiting ? g.status.equals("1") : "234".contains(g.status))) l.add(g);
		Collections.reverse(l);
		return l;
	}

	/** On-sale goods of a school ("" = all), newest first. */
	static List<Goods> onSale(Store st, String school) {
		List<Goods> l = new ArrayList<Goods>();
		for (Goods g : st.goods.values()) if (g.status.equals("2") && (school.isEmpty() || school.equals(g.school))) l.add(g);
		Collections.sort(l, new Comparator<Goods>() {
			public int compare(Goods a, Goods b) {
				return Long.compare(b.publish, a.publish);
			}
		});
		return l;
	}

	private static Map<String, Object> goodsList(Req r) {
		final Store st = r.st;
		String t = r.s("type");
		List<Goods> l;
		if (t.equals("1") || t.equals("2")) {
			l = onSale(st, r.s("school_id"));
			if (t.equals("2")) Collections.sort(l, new Comparator<Goods>() {
				public int compare(Goods a, Goods b) {
					int c = Integer.compare(st.collectCount(b.id), st.collectCount(a.id));
					return c != 0 ? c : Integer.compare(b.views, a.views);
				}
			});
		} else if (t.equals("3") || t.equals("4")) l = mine(st, r.me().id, t.equals("3"));
		else throw new Server.Fail("0002", "请求参数错误！");
		List<Object> rows = new ArrayList<Object>();
		for (Goods g : AccountApi.page(r, l)) rows.add(st.goodsJson(g, r.user));
		return m("row_count", l.size(), "goods_list", rows);
	}

	private static Map<String, Object> dispose(Req r) {
		Store st = r.st;
		User u = r.me();
		Goods g = st.goods.get(r.s("goods_id"));
		String t = r.s("type");
		if (g == null || g.status.equals("1") && !g.seller.equals(u.id)) throw fail(NO_GOODS);
		if ((t.equals("1") || t.equals("2")) && !g.seller.equals(u.id)) throw fail("只能操作自己发布的宝贝！");
		if (t.equals("1")) {
			if (!g.status.equals("2")) throw fail("该宝贝不在售，无需下架！");
			g.status = "3";
		} else if (t.equals("2")) {
			if (g.status.equals("2") || g.status.equals("4")) throw fail("商品交易中或在售，不能删除！");
			st.goods.remove(g.id);
			for (Iterator<String> it = st.collects.keySet().iterator(); it.hasNext(); )
				if (it.next().endsWith("|" + g.id)) it.remove();
		} else if (t.equals("3")) {
			if (!st.collects.containsKey(key(u.id, g.id))) st.collects.put(key(u.id, g.id), r.now);
		} else if (t.equals("4")) st.collects.remove(key(u.id, g.id));
		else throw new Server.Fail("0002", "请求参数错误！");
		return m();
	}

	private static List<String> picIds(Req r, String field, String type, String goodsId) {
		List<String> l = new ArrayList<String>();
		for (String id : r.s(field).split(",")) {
			id = id.trim();
			if (id.isEmpty() || l.contains(id)) continue;
			Pic p = r.st.pics.get(id);
			if (p == null || !p.owner.equals(r.user.id) || !p.type.equals(type) || !(p.biz.isEmpty() || p.biz.equals(goodsId)))
				throw fail(NO_PIC);
			l.add(id);
		}
		return l;
	}

	private static Map<String, Object> issue(Req r) {
		Store st = r.st;
		User u = r.me();
		String gid = r.s("goods_id");
		Goods g = null;
		if (!gid.isEmpty()) {
			g = st.goods.get(gid);
			if (g == null || !g.seller.equals(u.id)) throw fail(NO_GOODS);
			if (!"123".contains(g.status)) throw fail("交易中的宝贝不能编辑！");
		}
		if (r.s("goods_title").isEmpty()) throw fail("请输入宝贝标题！");
		List<String> gp = picIds(r, "goods_pic_ids", "1", gid), vp = picIds(r, "voucher_pic_ids", "2", gid);
		if (gp.isEmpty()) throw fail("请上传宝贝图片！");
		long price = r.l("price"), old = r.l("old_price"), days = r.l("publish_days");
		if (price <= 0) throw fail("宝贝价格必须大于0！");
		if (old > 0 && price > old) throw fail("宝贝价格不能大于原价！");
		if (days < 1) throw fail("宝贝上架天数必须大于0！");
		String small = r.s("smalltype_id"), big = st.typeParent.get(small);
		if (big == null || !r.s("bigtype_id").isEmpty() && !r.s("bigtype_id").equals(big)) throw fail("分类不存在！");
		if (!st.schoolNames.containsKey(r.s("school_id"))) throw fail("校区不存在！");
		if (g == null) {
			g = new Goods();
			g.id = st.next();
			g.seller = u.id;
			g.created = r.now;
			g.status = "1";
			g.deposit = st.depositFen;
			st.goods.put(g.id, g);
		}
		for (String id : g.pics) if (st.pics.containsKey(id)) st.pics.get(id).biz = "";
		for (String id : g.vouchers) if (st.pics.containsKey(id)) st.pics.get(id).biz = "";
		for (String id : gp) st.pics.get(id).biz = g.id;
		for (String id : vp) st.pics.get(id).biz = g.id;
		g.pics = gp;
		g.vouchers = vp;
		g.title = r.s("goods_title");
		g.desc = r.s("goods_desc");
		g.school = r.s("school_id");
		g.big = big;
		g.small = small;
		g.degree = r.s("newold_degree_id");
		g.price = price;
		g.oldPrice = Math.max(old, 0);
		g.days = (int) days;
		if (!g.status.equals("1") || g.deposit == 0) publish(g, r.now);
		return m("goods_id", g.id, "deposit", g.status.equals("1") ? "" + g.deposit : "0");
	}

	/** On sale from now for publish_days; the deposit is settled. */
	static void publish(Goods g, long now) {
		g.status = "2";
		g.deposit = 0;
		g.publish = now;
		g.end = now + g.days * Store.DAY;
	}

	private static Map<String, Object> upload(Req r) {
		Store st = r.st;
		User u = r.me();
		byte[] data = r.files.get("Filedata");
		if (data == null && r.files.size() == 1) data = r.files.values().iterator().next();
		if (data == null || data.length == 0) throw fail("图片上传失败！");
		if (data.length > 10 * 1024 * 1024) throw fail("图片过大！");
		String t = r.s("type"), biz = r.s("business_no");
		if (t.equals("3")) biz = u.id;
		else if (t.equals("1") || t.equals("2")) biz = "";
		else if (t.equals("4") || t.equals("5") || t.equals("6")) {
			Order o = OrderApi.find(st, biz);
			if (o == null || !(o.buyer.equals(u.id) || t.equals("6") && o.seller.equals(u.id))) throw fail(OrderApi.NO_ORDER);
			biz = o.no;
		} else throw fail("图片上传失败！");
		Pic p = new Pic();
		p.id = st.next();
		p.url = "upload/" + Store.fmt("yyyyMMdd", r.now) + "/" + p.id + (Server.imageType(data).equals("image/png") ? ".png" : ".jpg");
		p.type = t;
		p.biz = biz;
		p.owner = u.id;
		p.time = r.now;
		st.pics.put(p.id, p);
		st.files.put(p.url, data);
		if (t.equals("3")) u.photos.add(p.id);
		return m("pic_id", p.id, "pic_url", p.url);
	}

	private static Map<String, Object> getImage(Req r) {
		Store st = r.st;
		String t = r.s("type"), biz = r.s("business_no");
		List<Object> l = new ArrayList<Object>();
		if (t.equals("1") || t.equals("2") || t.equals("3")) {
			for (JsonElement e : st.schoolImages(biz, t.equals("1") ? "banners" : t.equals("2") ? "title" : "acts"))
				l.add(m("pic_id", Store.str(e, "pic_id"), "pic_url", Store.str(e, "pic_url"),
						"pic_link_url", Store.str(e, "pic_link_url"), "pic_name", Store.str(e, "pic_name")));
		} else if (t.equals("5")) {
			User u = st.user(biz.isEmpty() && r.user != null ? r.user.id : biz);
			if (u != null)
				for (String id : u.photos)
					if (l.size() < 8) l.add(m("pic_id", id, "pic_url", st.url(id), "pic_link_url", "", "pic_name", ""));
		} else if (t.equals("6") || t.equals("8")) {
			User u = r.me();
			Order o = OrderApi.find(st, biz);
			if (o == null || !o.buyer.equals(u.id) && !o.seller.equals(u.id)) throw fail(OrderApi.NO_ORDER);
			l.addAll(t.equals("6") ? st.orderPics(o.no, "4", null) : st.orderPics(o.no, "6", u.id));
		}
		return m("pic_list", l);
	}

	private static Map<String, Object> editImage(Req r) {
		Store st = r.st;
		User u = r.me();
		Pic p = st.pics.get(r.s("pic_id"));
		if (p == null || !p.owner.equals(u.id)) throw fail(NO_PIC);
		String flag = r.s("oper_flag");
		if (flag.equals("1")) {
			st.pics.remove(p.id);
			u.photos.remove(p.id);
			for (Goods g : st.goods.values()) {
				g.pics.remove(p.id);
				g.vouchers.remove(p.id);
			}
		} else if (flag.equals("2")) {
			if (u.photos.remove(p.id)) u.photos.add(0, p.id);
			else for (Goods g : st.goods.values()) if (g.pics.remove(p.id)) g.pics.add(0, p.id);
		} else throw new Server.Fail("0002", "请求参数错误！");
		return m();
	}

	/** The listed ids first, in the given order; the others keep their order after them. */
	private static void reorder(List<String> list, List<String> ids) {
		List<String> n = new ArrayList<String>();
		for (String id : ids) if (list.contains(id) && !n.contains(id)) n.add(id);
		for (String id : list) if (!n.contains(id)) n.add(id);
		list.clear();
		list.addAll(n);
	}
}
