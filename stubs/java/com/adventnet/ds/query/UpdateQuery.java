// Stand-in for the host framework's update query.
package com.adventnet.ds.query;

public interface UpdateQuery {
	void setUpdateColumn(String column, Object value);

	void setCriteria(Criteria criteria);
}
