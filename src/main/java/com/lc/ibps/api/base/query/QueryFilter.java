/*
 * Holds paging values and field conditions for a query; each condition is kept in insertion order
 * as a name, value and operator triple.
 */
package com.lc.ibps.api.base.query;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件：分页及字段条件，字段名由代码给出，值作为参数传入。
 */
public class QueryFilter {
	private final int pageNo;
	private final int limit;
	private final List<Object[]> filters = new ArrayList<>();

	public QueryFilter(int pageNo, int limit) {
		// Both values are clamped to at least one: a requested page 0 becomes page 1, and a limit
		// of -5 becomes 1.
		this.pageNo = Math.max(pageNo, 1);
		this.limit = Math.max(limit, 1);
	}

	public void addFilterWithRealValue(String name, Object value, Object realValue, QueryOP op) {
		filters.add(new Object[] { name, realValue, op });
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getLimit() {
		return limit;
	}

	/**
	 * @return 每项为 {字段名, 值, 操作符}
	 */
	public List<Object[]> getFilters() {
		return filters;
	}
}
