/*
 * Comparison operators for query conditions, each carrying its SQL symbol; only equality exists.
 */
package com.lc.ibps.api.base.query;

/**
 * 查询操作符
 */
public enum QueryOP {
	EQUAL("=");

	private final String op;

	QueryOP(String op) {
		this.op = op;
	}

	public String op() {
		return op;
	}
}
