// Stand-in for the host framework's table row; column names are case-insensitive.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Row {
	private final String tableName;
	final Map<String, Object> values = new LinkedHashMap<>();
	final Set<String> changed = new LinkedHashSet<>();
	/** Where the stored row is found: its primary key, or all its values; null until stored. */
	Map<String, Object> key;

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public List<String> getColumns() {
		return new ArrayList<>(values.keySet());
	}

	public Object get(String column) {
		return values.get(column.toUpperCase(Locale.ROOT));
	}

	public void set(String column, Object value) {
		String name = column.toUpperCase(Locale.ROOT);
		values.put(name, value);
		changed.add(name);
	}
}
