/*
 * Paging parameters bound from a request, defaulting to page 1 with 20 rows per page.
 */
package com.lc.ibps.cloud.entity;

/**
 * 查询请求：页码从1起
 */
public class APIRequest {
	private int pageNo = 1;
	private int limit = 20;

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
