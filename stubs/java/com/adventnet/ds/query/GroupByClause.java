// Stand-in for the host framework's GROUP BY clause.
package com.adventnet.ds.query;

import java.util.List;

public class GroupByClause {
	private final List<Column> groupByColumns;

	public GroupByClause(List<Column> groupByColumns) {
		this.groupByColumns = groupByColumns;
	}

	public List<Column> getGroupByColumns() {
		return groupByColumns;
	}
}
