/*
 * One page of results with its page number, page size and total count of matching rows; for
 * example, 45 rows at limit 20 span three pages.
 */
package com.lc.ibps.cloud.entity;

import java.util.List;

/**
 * 分页数据
 */
public class APIPageList<T> {
	private List<T> dataResult;
	private int pageNo;
	private int limit;
	private int totalCount;

	public APIPageList(List<T> dataResult, int pageNo, int limit, int totalCount) {
		this.dataResult = dataResult;
		this.pageNo = pageNo;
		this.limit = limit;
		this.totalCount = totalCount;
	}

	public List<T> getDataResult() {
		return dataResult;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getLimit() {
		return limit;
	}

	public int getTotalCount() {
		return totalCount;
	}
}
