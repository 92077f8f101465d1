// Stand-in for the host framework's sort column.
package com.adventnet.ds.query;

public class SortColumn {
	private final String tableName;
	private final String columnName;
	private final boolean ascending;

	public SortColumn(String tableName, String columnName, boolean ascending) {
		this.tableName = tableName;
		this.columnName = columnName;
		this.ascending = ascending;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public boolean isAscending() {
		return ascending;
	}
}
