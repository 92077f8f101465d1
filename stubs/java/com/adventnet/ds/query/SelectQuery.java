// Stand-in for the host framework's select query.
package com.adventnet.ds.query;

public interface SelectQuery {
	void addJoin(Join join);

	void addSelectColumn(Column column);

	void setCriteria(Criteria criteria);

	void setGroupByClause(GroupByClause groupByClause);

	void setDistinct(boolean distinct);

	void addSortColumn(SortColumn sortColumn);
}
