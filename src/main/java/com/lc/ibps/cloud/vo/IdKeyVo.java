/*
 * Request body carrying a list of ids, as read by /attachment/transfer.
 */
package com.lc.ibps.cloud.vo;

import java.util.List;

/**
 * id集合
 */
public class IdKeyVo {
	private List<String> ids;

	public List<String> getIds() {
		return ids;
	}

	public void setIds(List<String> ids) {
		this.ids = ids;
	}
}
