// Stand-in helper (no framework counterpart): parameterised JDBC on the framework tables through PersistenceImpl's connection.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.PersistenceImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FrameworkDB {

	private FrameworkDB() {
	}

	/** Rows as column label (upper case) -> value. */
	public static List<Map<String, Object>> query(String sql, Object... args) {
		try (Connection con = PersistenceImpl.getInstance().getConnection(); PreparedStatement ps = prepare(con, sql, false, args);
				ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, Object>> rows = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		} catch (Exception e) {
			throw new IllegalStateException("Query failed: " + sql, e);
		}
	}

	/** First column of the first row, or null. */
	public static Object value(String sql, Object... args) {
		List<Map<String, Object>> rows = query(sql, args);
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	public static int update(String sql, Object... args) {
		try (Connection con = PersistenceImpl.getInstance().getConnection(); PreparedStatement ps = prepare(con, sql, false, args)) {
			return ps.executeUpdate();
		} catch (Exception e) {
			throw new IllegalStateException("Update failed: " + sql, e);
		}
	}

	/** Runs an INSERT and returns the generated key. */
	public static Long insert(String sql, Object... args) {
		try (Connection con = PersistenceImpl.getInstance().getConnection(); PreparedStatement ps = prepare(con, sql, true, args)) {
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return keys.next() ? keys.getLong(1) : null;
			}
		} catch (Exception e) {
			throw new IllegalStateException("Insert failed: " + sql, e);
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, boolean keys, Object... args) throws Exception {
		PreparedStatement ps = keys ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}
}
