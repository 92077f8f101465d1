// Stand-in for the host framework's query criteria: a leaf comparison or an AND/OR of two criteria.
package com.adventnet.ds.query;

public class Criteria {
	private final Column column;
	private final Object value;
	private final int comparator;
	private final boolean caseSensitive;
	private final String operator;
	private final Criteria left;
	private final Criteria right;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this(column, value, comparator, caseSensitive, null, null, null);
	}

	private Criteria(Column column, Object value, int comparator, boolean caseSensitive, String operator, Criteria left, Criteria right) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	public Criteria and(Criteria criteria) {
		return new Criteria(null, null, 0, true, "AND", this, criteria);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
		return and(new Criteria(column, value, comparator, caseSensitive));
	}

	public Criteria or(Criteria criteria) {
		return new Criteria(null, null, 0, true, "OR", this, criteria);
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/** "AND" or "OR" for a combined criteria, null for a single comparison. */
	public String getOperator() {
		return operator;
	}

	public Criteria getLeftCriteria() {
		return left;
	}

	public Criteria getRightCriteria() {
		return right;
	}
}
