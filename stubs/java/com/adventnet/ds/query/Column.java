// Stand-in for the host framework's query column.
package com.adventnet.ds.query;

public class Column {
	private final String tableName;
	private final String columnName;
	private final boolean maximum;
	private String columnAlias;

	public Column(String tableName, String columnName) {
		this(tableName, columnName, false);
	}

	private Column(String tableName, String columnName, boolean maximum) {
		this.tableName = tableName;
		this.columnName = columnName;
		this.maximum = maximum;
	}

	public static Column getColumn(String tableName, String columnName) {
		return new Column(tableName, columnName);
	}

	public Column maximum() {
		return new Column(tableName, columnName, true);
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public boolean isMaximum() {
		return maximum;
	}
}
