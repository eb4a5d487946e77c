// Stand-in for the xUtils 2 WhereBuilder: one condition "column op value", read by DbUtils.
package com.lidroid.xutils.db.sqlite;

public class WhereBuilder {
	public final String column, op;
	public final Object value;

	private WhereBuilder(String column, String op, Object value) {
		this.column = column;
		this.op = op;
		this.value = value;
	}

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder(column, op, value);
	}
}
