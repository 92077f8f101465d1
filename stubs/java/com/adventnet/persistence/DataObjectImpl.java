// Stand-in for the host framework's data object implementation; remembers which rows a query joined.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class DataObjectImpl implements DataObject {
	private final Map<String, List<Row>> tables = new LinkedHashMap<>();
	private final Map<Row, Set<Row>> links = new HashMap<>();

	private List<Row> list(String table) {
		return tables.getOrDefault(table.toUpperCase(Locale.ROOT), Collections.emptyList());
	}

	List<Row> rows() {
		List<Row> all = new ArrayList<>();
		tables.values().forEach(all::addAll);
		return all;
	}

	void link(Row row, Row joined) {
		links.computeIfAbsent(row, r -> new LinkedHashSet<>()).add(joined);
	}

	private List<Row> linked(Row row, String table) {
		List<Row> found = new ArrayList<>();
		for (Row r : links.getOrDefault(row, Collections.emptySet())) {
			if (r.getTableName().equalsIgnoreCase(table)) {
				found.add(r);
			}
		}
		return found;
	}

	private List<Row> filter(String table, Criteria criteria) {
		List<Row> found = new ArrayList<>();
		for (Row r : list(table)) {
			if (matches(criteria, r)) {
				found.add(r);
			}
		}
		return found;
	}

	/** A term on another table holds when it holds for a row joined to this one. */
	private boolean matches(Criteria c, Row row) {
		if (c.getOperator() != null) {
			boolean left = matches(c.getLeftCriteria(), row);
			return "AND".equals(c.getOperator()) ? left && matches(c.getRightCriteria(), row) : left || matches(c.getRightCriteria(), row);
		}
		String table = c.getColumn().getTableName();
		List<Row> candidates = table == null || table.equalsIgnoreCase(row.getTableName()) ? List.of(row) : linked(row, table);
		for (Row r : candidates) {
			if (test(c, r.get(c.getColumn().getColumnName()))) {
				return true;
			}
		}
		return false;
	}

	private static boolean test(Criteria c, Object value) {
		int op = c.getComparator();
		boolean cs = c.isCaseSensitive();
		Object wanted = c.getValue();
		if (op == QueryConstants.IN || op == QueryConstants.NOT_IN) {
			boolean in = false;
			for (Object w : values(wanted)) {
				in |= value != null && w != null && compare(value, w, cs) == 0;
			}
			return value != null && in == (op == QueryConstants.IN);
		}
		if (wanted == null || wanted.equals(null)) {
			return (value == null) == (op == QueryConstants.EQUAL);
		}
		if (value == null) {
			return false;
		}
		if (op == QueryConstants.LIKE || op == QueryConstants.NOT_LIKE) {
			StringBuilder regex = new StringBuilder();
			for (char ch : wanted.toString().toCharArray()) {
				regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
			}
			boolean like = Pattern.compile(regex.toString(), cs ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(value.toString()).matches();
			return like == (op == QueryConstants.LIKE);
		}
		int k = compare(value, wanted, cs);
		switch (op) {
			case QueryConstants.EQUAL: return k == 0;
			case QueryConstants.NOT_EQUAL: return k != 0;
			case QueryConstants.GREATER_EQUAL: return k >= 0;
			case QueryConstants.GREATER_THAN: return k > 0;
			case QueryConstants.LESS_EQUAL: return k <= 0;
			default: return k < 0;
		}
	}

	private static int compare(Object a, Object b, boolean caseSensitive) {
		if (a instanceof Number || b instanceof Number) {
			try {
				return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
			} catch (NumberFormatException e) {
				// not both numbers: compared as text below
			}
		}
		return caseSensitive ? a.toString().compareTo(b.toString()) : a.toString().compareToIgnoreCase(b.toString());
	}

	/** The elements of an array of any kind, or the single value. */
	static List<Object> values(Object value) {
		List<Object> list = new ArrayList<>();
		if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else {
			list.add(value);
		}
		return list;
	}

	public boolean isEmpty() {
		return tables.isEmpty();
	}

	public List<String> getTableNames() {
		List<String> names = new ArrayList<>();
		tables.values().forEach(l -> names.add(l.get(0).getTableName()));
		return names;
	}

	public Object getFirstValue(String table, String column) {
		Row row = getFirstRow(table);
		return row == null ? null : row.get(column);
	}

	public Iterator<Row> getRows(String table) {
		return new ArrayList<>(list(table)).iterator();
	}

	public Iterator<Row> getRows(String table, Criteria criteria) {
		return filter(table, criteria).iterator();
	}

	public Row getRow(String table) {
		return getFirstRow(table);
	}

	public Row getRow(String table, Criteria criteria) {
		List<Row> found = filter(table, criteria);
		return found.isEmpty() ? null : found.get(0);
	}

	public Row getRow(String table, Row related) {
		List<Row> found = linked(related, table);
		return found.isEmpty() ? null : found.get(0);
	}

	public Row getFirstRow(String table) {
		List<Row> rows = list(table);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Iterator get(String table, String column) {
		List<Object> columnValues = new ArrayList<>();
		list(table).forEach(r -> columnValues.add(r.get(column)));
		return columnValues.iterator();
	}

	public void set(String table, String column, Object value) {
		list(table).forEach(r -> r.set(column, value));
	}

	/** Changes of a row held here are already tracked; a row from elsewhere joins this object. */
	public void updateRow(Row row) {
		addRow(row);
	}

	public void addRow(Row row) {
		List<Row> rows = tables.computeIfAbsent(row.getTableName().toUpperCase(Locale.ROOT), t -> new ArrayList<>());
		if (!rows.contains(row)) {
			rows.add(row);
		}
	}

	public boolean containsTable(String table) {
		return !list(table).isEmpty();
	}
}
