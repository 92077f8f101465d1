// Stand-in for the host framework's query join.
package com.adventnet.ds.query;

public class Join {
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;
	private final String baseTableName;
	private final String referencedTableName;
	private final String[] baseTableColumns;
	private final String[] referencedTableColumns;
	private final int joinType;

	public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
		this.baseTableName = baseTableName;
		this.referencedTableName = referencedTableName;
		this.baseTableColumns = baseTableColumns;
		this.referencedTableColumns = referencedTableColumns;
		this.joinType = joinType;
	}

	public String getBaseTableName() {
		return baseTableName;
	}

	public String getReferencedTableName() {
		return referencedTableName;
	}

	public String[] getBaseTableColumns() {
		return baseTableColumns;
	}

	public String[] getReferencedTableColumns() {
		return referencedTableColumns;
	}

	public int getJoinType() {
		return joinType;
	}
}
