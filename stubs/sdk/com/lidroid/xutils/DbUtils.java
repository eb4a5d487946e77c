// Stand-in for the xUtils 2 DbUtils: entities kept in android.database.sqlite, one table per class
// (its full name, dots replaced), one column per non-static, non-transient field of a simple type;
// the @Id field is the auto-increment key. Only the calls DBSellListUtil makes.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DbUtils {
	private static final List<Class<?>> TYPES = Arrays.<Class<?>>asList(String.class, int.class, Integer.class,
			long.class, Long.class, double.class, Double.class, float.class, Float.class, boolean.class, Boolean.class);

	private final SQLiteDatabase db;

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	public static DbUtils create(Context context, String dbName) {
		return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
	}

	/** null when the table does not exist yet */
	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		Class<?> c = selector.entityType;
		try {
			if (!tableExists(c)) return null;
			List<String> args = new ArrayList<String>();
			String sql = "SELECT * FROM " + table(c) + where(selector.where, args);
			// Only the where clause and a single orderBy are applied. An xUtils Selector can also
			// carry limit, offset and further order columns.
			if (selector.orderBy != null) sql += " ORDER BY " + selector.orderBy + (selector.desc ? " DESC" : "");
			List<T> list = new ArrayList<T>();
			Cursor cur = db.rawQuery(sql, args.toArray(new String[0]));
			try {
				while (cur.moveToNext()) {
					Object o = c.newInstance();
					for (Field f : columns(c)) {
						int i = cur.getColumnIndex(f.getName());
						if (i < 0) continue;
						Class<?> t = f.getType();
						if (cur.isNull(i)) {
							if (!t.isPrimitive()) f.set(o, null);
						} else if (t == String.class) {
							f.set(o, cur.getString(i));
						} else if (t == int.class || t == Integer.class) {
							f.set(o, cur.getInt(i));
						} else if (t == long.class || t == Long.class) {
							f.set(o, cur.getLong(i));
						} else if (t == double.class || t == Double.class) {
							f.set(o, cur.getDouble(i));
						} else if (t == float.class || t == Float.class) {
							f.set(o, cur.getFloat(i));
						} else {
							f.set(o, cur.getInt(i) != 0);
						}
					}
					list.add((T) o);
				}
			} finally {
				cur.close();
			}
			return list;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		try {
			if (!tableExists(entityType)) return;
			List<String> args = new ArrayList<String>();
			db.execSQL("DELETE FROM " + table(entityType) + where(whereBuilder, args), args.toArray());
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void dropTable(Class<?> entityType) throws DbException {
		try {
			db.execSQL("DROP TABLE IF EXISTS " + table(entityType));
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** inserts a row; the new key is set on the @Id field */
	public void save(Object entity) throws DbException {
		try {
			Class<?> c = entity.getClass();
			StringBuilder defs = new StringBuilder(), cols = new StringBuilder(), qs = new StringBuilder();
			List<Object> args = new ArrayList<Object>();
			Field id = null;
			for (Field f : columns(c)) {
				Class<?> t = f.getType();
				defs.append(defs.length() > 0 ? ", " : "").append(f.getName());
				if (f.isAnnotationPresent(Id.class)) {
					id = f;
					defs.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
					continue;
				}
				defs.append(t == String.class ? " TEXT" : t == double.class || t == Double.class
						|| t == float.class || t == Float.class ? " REAL" : " INTEGER");
				cols.append(cols.length() > 0 ? ", " : "").append(f.getName());
				qs.append(qs.length() > 0 ? ", ?" : "?");
				args.add(f.get(entity));
			}
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table(c) + " (" + defs + ")");
			SQLiteStatement st = db.compileStatement("INSERT INTO " + table(c) + " (" + cols + ") VALUES (" + qs + ")");
			try {
				for (int i = 0; i < args.size(); i++) DatabaseUtils.bindObjectToProgram(st, i + 1, args.get(i));
				long rowId = st.executeInsert();
				if (id != null) id.set(entity, (int) rowId);
			} finally {
				st.close();
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void saveAll(List<?> entities) throws DbException {
		db.beginTransaction();
		try {
			for (Object o : entities) save(o);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void close() {
		db.close();
	}

	private static String table(Class<?> c) {
		return c.getName().replace('.', '_').replace('$', '_');
	}

	private boolean tableExists(Class<?> c) {
		Cursor cur = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table(c)});
		try {
			return cur.moveToFirst();
		} finally {
			cur.close();
		}
	}

	/** " WHERE col op ?" with the value bound as a parameter; a null value matches NULL */
	private static String where(WhereBuilder w, List<String> args) {
		if (w == null) return "";
		if (w.value == null) return " WHERE " + w.column + " IS NULL";
		args.add(String.valueOf(w.value));
		return " WHERE " + w.column + " " + w.op + " ?";
	}

	private static List<Field> columns(Class<?> c) {
		List<Field> list = new ArrayList<Field>();
		// Only fields declared on this class with one of the listed types become columns, each
		// named after its field. xUtils also honours @Column names and @Transient, and converts
		// further types such as Date.
		for (Field f : c.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) || Modifier.isTransient(m) || !TYPES.contains(f.getType())) continue;
			f.setAccessible(true);
			list.add(f);
		}
		return list;
	}
}
