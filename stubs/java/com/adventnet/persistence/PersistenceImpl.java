// Stand-in for the host framework's persistence service: JDBC over H2, every value a statement parameter.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

public class PersistenceImpl implements Persistence {
	private static final String[] OPERATORS = {" = ", " <> ", " LIKE ", " NOT LIKE ", " >= ", " > ", " <= ", " < "};
	private static final Set<Integer> TEXT = Set.of(Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.CLOB, Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR, Types.NCLOB);
	private static PersistenceImpl persistence;
	private final String url;
	/** Kept open so that a file database stays open between calls; also reads the metadata. */
	private final Connection keeper;
	private final Map<String, Meta> metas = new ConcurrentHashMap<>();

	private static final class Meta {
		final String name;
		final Map<String, Integer> types = new LinkedHashMap<>();
		final List<String> primaryKey = new ArrayList<>();
		final List<String> generated = new ArrayList<>();

		Meta(String name) {
			this.name = name;
		}

		String col(String column) throws SQLException {
			String name = column.toUpperCase(Locale.ROOT);
			if (!types.containsKey(name)) {
				throw new SQLException("Unknown column " + this.name + "." + column);
			}
			return name;
		}
	}

	PersistenceImpl(String url) throws SQLException, IOException {
		this.url = url;
		try {
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			throw new SQLException(e);
		}
		keeper = DriverManager.getConnection(url);
		createSchema();
	}

	public static synchronized PersistenceImpl getInstance() {
		if (persistence == null) {
			try {
				String home = System.getProperty("server.home", System.getProperty("user.dir"));
				persistence = new PersistenceImpl(System.getProperty("osd.db.url", "jdbc:h2:file:" + home + "/db/osd;AUTO_SERVER=TRUE"));
			} catch (SQLException | IOException e) {
				throw new IllegalStateException("Cannot open the database", e);
			}
		}
		return persistence;
	}

	/** A new connection, which the caller closes. */
	public Connection getConnection() {
		try {
			return DriverManager.getConnection(url);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs both schema files, whose statements all create a table only if it does not exist, so a restart keeps the data;
	 * on a short connection of its own, whose closing frees the lock that H2 takes on existing tables.
	 */
	private void createSchema() throws SQLException, IOException {
		try (Connection c = getConnection(); Statement st = c.createStatement()) {
			for (String resource : new String[] {"osd-schema.sql", "framework-schema.sql"}) {
				try (InputStream in = PersistenceImpl.class.getClassLoader().getResourceAsStream(resource)) {
					st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		}
	}

	private Meta meta(String table) throws SQLException {
		String name = table.toUpperCase(Locale.ROOT);
		Meta meta = metas.get(name);
		if (meta != null) {
			return meta;
		}
		synchronized (keeper) {
			DatabaseMetaData md = keeper.getMetaData();
			String pattern = name.replace("_", md.getSearchStringEscape() + "_");
			meta = new Meta(name);
			try (ResultSet rs = md.getColumns(null, "PUBLIC", pattern, null)) {
				while (rs.next()) {
					meta.types.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
					if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
						meta.generated.add(rs.getString("COLUMN_NAME"));
					}
				}
			}
			if (meta.types.isEmpty()) {
				throw new SQLException("Unknown table " + table);
			}
			try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", name)) {
				while (rs.next()) {
					meta.primaryKey.add(rs.getString("COLUMN_NAME"));
				}
			}
			metas.put(name, meta);
			return meta;
		}
	}

	/** The value as the Java type of the column: BIGINT Long, INTEGER Integer, BOOLEAN Boolean, text String. */
	private static Object convert(Object value, int type) {
		if (value == null || value.equals(null)) {
			return null;
		}
		if (TEXT.contains(type)) {
			return value.toString();
		}
		switch (type) {
			case Types.BOOLEAN:
			case Types.BIT:
				String text = value.toString().trim();
				return value instanceof Boolean ? value : value instanceof Number ? ((Number) value).intValue() != 0 : "true".equalsIgnoreCase(text) || "1".equals(text);
			case Types.BIGINT: return number(value).longValue();
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT: return number(value).intValue();
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL: return number(value).doubleValue();
			case Types.DECIMAL:
			case Types.NUMERIC: return new BigDecimal(number(value).toString());
			default: return value;
		}
	}

	private static Number number(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		return value instanceof Boolean ? Integer.valueOf((Boolean) value ? 1 : 0) : new BigDecimal(value.toString().trim());
	}

	private static Object read(ResultSet rs, int index, int type) throws SQLException {
		return TEXT.contains(type) ? rs.getString(index) : convert(rs.getObject(index), type);
	}

	private static PreparedStatement prepare(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	/** Checks the columns against the table and converts the values to the column types. */
	private static Map<String, Object> typed(Meta meta, Map<String, Object> values) throws SQLException {
		Map<String, Object> typed = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			String column = meta.col(e.getKey());
			typed.put(column, convert(e.getValue(), meta.types.get(column)));
		}
		return typed;
	}

	private static String assignments(Map<String, Object> values) {
		StringJoiner set = new StringJoiner(", ");
		values.keySet().forEach(c -> set.add(c + " = ?"));
		return set.toString();
	}

	/** The primary key of the values when they hold all of it, otherwise all the values. */
	private static Map<String, Object> keyOf(Meta meta, Map<String, Object> values) {
		Map<String, Object> key = new LinkedHashMap<>();
		for (String column : meta.primaryKey) {
			if (values.get(column) != null) {
				key.put(column, values.get(column));
			}
		}
		return !meta.primaryKey.isEmpty() && key.size() == meta.primaryKey.size() ? key : new LinkedHashMap<>(values);
	}

	private static String keyWhere(Map<String, Object> key, List<Object> params) {
		StringJoiner where = new StringJoiner(" AND ");
		for (Map.Entry<String, Object> e : key.entrySet()) {
			where.add(e.getKey() + (e.getValue() == null ? " IS NULL" : " = ?"));
			if (e.getValue() != null) {
				params.add(e.getValue());
			}
		}
		return where.length() == 0 ? "1 = 1" : where.toString();
	}

	private String where(Criteria c, List<Object> params) throws SQLException {
		if (c.getOperator() != null) {
			return "(" + where(c.getLeftCriteria(), params) + " " + c.getOperator() + " " + where(c.getRightCriteria(), params) + ")";
		}
		Meta meta = meta(c.getColumn().getTableName());
		String name = meta.col(c.getColumn().getColumnName());
		String column = meta.name + "." + name;
		int type = meta.types.get(name);
		int op = c.getComparator();
		boolean upper = !c.isCaseSensitive() && TEXT.contains(type);
		String left = upper ? "UPPER(" + column + ")" : column;
		String mark = upper ? "UPPER(?)" : "?";
		if (op == QueryConstants.IN || op == QueryConstants.NOT_IN) {
			List<Object> values = DataObjectImpl.values(c.getValue());
			if (values.isEmpty()) {
				return op == QueryConstants.IN ? "1 = 0" : "1 = 1";
			}
			for (Object v : values) {
				params.add(convert(v, type));
			}
			return left + (op == QueryConstants.IN ? " IN (" : " NOT IN (") + String.join(", ", Collections.nCopies(values.size(), mark)) + ")";
		}
		Object value = convert(c.getValue(), type);
		if (value == null) {
			return left + (op == QueryConstants.NOT_EQUAL ? " IS NOT NULL" : " IS NULL");
		}
		params.add(value);
		return left + OPERATORS[op] + mark;
	}

	private static int indexOf(List<String> tables, String table) {
		for (int i = 0; i < tables.size(); i++) {
			if (tables.get(i).equalsIgnoreCase(table)) {
				return i;
			}
		}
		tables.add(table);
		return tables.size() - 1;
	}

	/** Splits each result row into one row per table, each stored once, and links the rows joined together. */
	private DataObject select(SelectQueryImpl query) throws SQLException {
		List<String> tables = new ArrayList<>();
		indexOf(tables, query.getTable().getTableName());
		StringBuilder from = new StringBuilder(meta(query.getTable().getTableName()).name);
		for (Join join : query.getJoins()) {
			Meta base = meta(join.getBaseTableName());
			Meta ref = meta(join.getReferencedTableName());
			indexOf(tables, join.getBaseTableName());
			indexOf(tables, join.getReferencedTableName());
			from.append(join.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(ref.name).append(" ON ");
			for (int i = 0; i < join.getBaseTableColumns().length; i++) {
				from.append(i > 0 ? " AND " : "").append(base.name).append('.').append(base.col(join.getBaseTableColumns()[i]))
						.append(" = ").append(ref.name).append('.').append(ref.col(join.getReferencedTableColumns()[i]));
			}
		}
		List<Integer> owners = new ArrayList<>();
		List<String> names = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		StringJoiner items = new StringJoiner(", ");
		List<Column> columns = query.getSelectColumns().isEmpty() ? List.of(new Column(null, "*")) : query.getSelectColumns();
		for (Column c : columns) {
			for (String table : c.getTableName() == null ? new ArrayList<>(tables) : List.of(c.getTableName())) {
				Meta meta = meta(table);
				for (String name : "*".equals(c.getColumnName()) ? meta.types.keySet() : List.of(meta.col(c.getColumnName()))) {
					String item = c.isMaximum() ? "MAX(" + meta.name + "." + name + ")" : meta.name + "." + name;
					String alias = c.getColumnAlias();
					if (alias != null && !alias.matches("\\w+")) {
						throw new SQLException("Bad column alias " + alias);
					}
					items.add(alias == null ? item : item + " AS " + alias);
					owners.add(indexOf(tables, table));
					names.add(alias == null ? name : alias.toUpperCase(Locale.ROOT));
					types.add(meta.types.get(name));
				}
			}
		}
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT ").append(query.isDistinct() ? "DISTINCT " : "").append(items).append(" FROM ").append(from);
		if (query.getCriteria() != null) {
			sql.append(" WHERE ").append(where(query.getCriteria(), params));
		}
		if (query.getGroupByClause() != null) {
			StringJoiner group = new StringJoiner(", ");
			for (Column c : query.getGroupByClause().getGroupByColumns()) {
				Meta meta = meta(c.getTableName());
				group.add(meta.name + "." + meta.col(c.getColumnName()));
			}
			sql.append(" GROUP BY ").append(group);
		}
		StringJoiner order = new StringJoiner(", ", " ORDER BY ", "").setEmptyValue("");
		for (SortColumn s : query.getSortColumns()) {
			Meta meta = meta(s.getTableName());
			order.add(meta.name + "." + meta.col(s.getColumnName()) + (s.isAscending() ? " ASC" : " DESC"));
		}
		sql.append(order);
		DataObjectImpl dataObject = new DataObjectImpl();
		List<Map<List<Object>, Row>> seen = new ArrayList<>();
		tables.forEach(t -> seen.add(new HashMap<>()));
		try (Connection c = DriverManager.getConnection(url);
				PreparedStatement ps = prepare(c.prepareStatement(sql.toString()), params);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				Row[] parts = new Row[tables.size()];
				for (int i = 0; i < names.size(); i++) {
					int t = owners.get(i);
					if (parts[t] == null) {
						parts[t] = new Row(tables.get(t));
					}
					parts[t].values.put(names.get(i), read(rs, i + 1, types.get(i)));
				}
				List<Row> joined = new ArrayList<>();
				for (int t = 0; t < parts.length; t++) {
					Row row = parts[t];
					if (row == null || row.values.values().stream().allMatch(Objects::isNull)) {
						continue;
					}
					row.key = keyOf(meta(tables.get(t)), row.values);
					Row stored = seen.get(t).putIfAbsent(new ArrayList<>(row.key.values()), row);
					if (stored == null) {
						dataObject.addRow(row);
					}
					joined.add(stored == null ? row : stored);
				}
				for (Row a : joined) {
					for (Row b : joined) {
						if (a != b) {
							dataObject.link(a, b);
						}
					}
				}
			}
		}
		return dataObject;
	}

	private Runnable insert(Connection c, Row row) throws SQLException {
		Meta meta = meta(row.getTableName());
		Map<String, Object> values = typed(meta, row.values);
		meta.generated.forEach(g -> values.remove(g, null));
		String[] generated = meta.generated.stream().filter(g -> !values.containsKey(g)).toArray(String[]::new);
		String sql = values.isEmpty() ? "INSERT INTO " + meta.name + " DEFAULT VALUES" : "INSERT INTO " + meta.name + " (" + String.join(", ", values.keySet())
				+ ") VALUES (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
		try (PreparedStatement ps = prepare(generated.length > 0 ? c.prepareStatement(sql, generated) : c.prepareStatement(sql), new ArrayList<>(values.values()))) {
			ps.executeUpdate();
			if (generated.length > 0) {
				try (ResultSet keys = ps.getGeneratedKeys()) {
					if (keys.next()) {
						for (int i = 0; i < generated.length; i++) {
							values.put(generated[i], convert(keys.getObject(i + 1), meta.types.get(generated[i])));
						}
					}
				}
			}
		}
		Map<String, Object> stored = new LinkedHashMap<>(values);
		List<Object> params = new ArrayList<>();
		String reread = "SELECT * FROM " + meta.name + " WHERE " + keyWhere(keyOf(meta, values), params);
		try (PreparedStatement ps = prepare(c.prepareStatement(reread), params); ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				int i = 1;
				for (Map.Entry<String, Integer> column : meta.types.entrySet()) {
					stored.put(column.getKey(), read(rs, i++, column.getValue()));
				}
			}
		}
		return () -> {
			row.values.putAll(stored);
			row.changed.clear();
			row.key = keyOf(meta, stored);
		};
	}

	private Runnable update(Connection c, Row row) throws SQLException {
		Meta meta = meta(row.getTableName());
		Map<String, Object> changed = new LinkedHashMap<>(row.values);
		changed.keySet().retainAll(row.changed);
		Map<String, Object> values = typed(meta, changed);
		List<Object> params = new ArrayList<>(values.values());
		String sql = "UPDATE " + meta.name + " SET " + assignments(values) + " WHERE " + keyWhere(row.key, params);
		try (PreparedStatement ps = prepare(c.prepareStatement(sql), params)) {
			ps.executeUpdate();
		}
		return () -> {
			row.values.putAll(values);
			row.changed.clear();
			row.key = keyOf(meta, row.values);
		};
	}

	/** Inserts the new rows and, for an update, writes the changed ones, all in one transaction. */
	private void write(DataObject dataObject, boolean update) throws DataAccessException {
		List<Runnable> done = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(url)) {
			c.setAutoCommit(false);
			for (Row row : ((DataObjectImpl) dataObject).rows()) {
				if (row.key == null) {
					done.add(insert(c, row));
				} else if (update && !row.changed.isEmpty()) {
					done.add(update(c, row));
				}
			}
			c.commit();
		} catch (SQLException | IllegalArgumentException e) {
			throw new DataAccessException(e);
		}
		done.forEach(Runnable::run);
	}

	private void execute(String sql, List<Object> params) throws SQLException {
		try (Connection c = DriverManager.getConnection(url); PreparedStatement ps = prepare(c.prepareStatement(sql), params)) {
			ps.executeUpdate();
		}
	}

	public DataObject get(String table, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(new Table(table));
		query.setCriteria(criteria);
		return get(query);
	}

	/** The rows of the table whose column in common with the related row (its key first) has the same value. */
	public DataObject get(String table, Row related) throws DataAccessException {
		try {
			Meta meta = meta(table);
			List<String> candidates = new ArrayList<>(meta(related.getTableName()).primaryKey);
			candidates.addAll(meta.types.keySet());
			for (String column : candidates) {
				if (meta.types.containsKey(column) && related.get(column) != null) {
					return get(table, new Criteria(Column.getColumn(table, column), related.get(column), QueryConstants.EQUAL));
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
		throw new DataAccessException("No column relates " + table + " to " + related.getTableName());
	}

	public DataObject get(SelectQuery query) throws DataAccessException {
		try {
			return select((SelectQueryImpl) query);
		} catch (SQLException | IllegalArgumentException e) {
			throw new DataAccessException(e);
		}
	}

	public void add(DataObject dataObject) throws DataAccessException {
		write(dataObject, false);
	}

	public void update(DataObject dataObject) throws DataAccessException {
		write(dataObject, true);
	}

	public void update(UpdateQuery query) throws DataAccessException {
		UpdateQueryImpl update = (UpdateQueryImpl) query;
		try {
			Meta meta = meta(update.getTableName());
			Map<String, Object> values = typed(meta, update.getUpdateColumns());
			List<Object> params = new ArrayList<>(values.values());
			String where = update.getCriteria() == null ? "" : " WHERE " + where(update.getCriteria(), params);
			execute("UPDATE " + meta.name + " SET " + assignments(values) + where, params);
		} catch (SQLException | IllegalArgumentException e) {
			throw new DataAccessException(e);
		}
	}

	/** Deletes from the table of the criteria's (first) column. */
	public void delete(Criteria criteria) throws DataAccessException {
		Criteria first = criteria;
		while (first.getOperator() != null) {
			first = first.getLeftCriteria();
		}
		try {
			List<Object> params = new ArrayList<>();
			String table = meta(first.getColumn().getTableName()).name;
			execute("DELETE FROM " + table + " WHERE " + where(criteria, params), params);
		} catch (SQLException | IllegalArgumentException e) {
			throw new DataAccessException(e);
		}
	}

	public DataObject constructDataObject() {
		return new DataObjectImpl();
	}
}
