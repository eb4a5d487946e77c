// Stand-in for the xUtils 2 Selector: the entity class, one condition and the order, read by DbUtils.
package com.lidroid.xutils.db.sqlite;

public class Selector {
	public final Class<?> entityType;
	public WhereBuilder where;
	public String orderBy;
	public boolean desc;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String column, String op, Object value) {
		where = WhereBuilder.b(column, op, value);
		return this;
	}

	public Selector orderBy(String column, boolean desc) {
		orderBy = column;
		this.desc = desc;
		return this;
	}
}
