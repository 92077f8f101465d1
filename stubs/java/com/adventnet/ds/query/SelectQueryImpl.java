// Stand-in for the host framework's select query implementation.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
	private final Table table;
	private final List<Join> joins = new ArrayList<>();
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;
	private GroupByClause groupByClause;
	private boolean distinct;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public void setGroupByClause(GroupByClause groupByClause) {
		this.groupByClause = groupByClause;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public Table getTable() {
		return table;
	}

	public List<Join> getJoins() {
		return joins;
	}

	public List<Column> getSelectColumns() {
		return selectColumns;
	}

	public List<SortColumn> getSortColumns() {
		return sortColumns;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public GroupByClause getGroupByClause() {
		return groupByClause;
	}

	public boolean isDistinct() {
		return distinct;
	}
}
