/*
 * Hutool string helpers plus concatenation of mixed values and suffix removal.
 */
package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.StrUtil;

/**
 * 字符串工具
 */
public class StringUtil extends StrUtil {

	public static String build(Object... parts) {
		StringBuilder builder = new StringBuilder();
		for (Object part : parts) {
			// Uses append(Object), so a null part becomes the text "null".
			builder.append(part);
		}
		return builder.toString();
	}

	public static String trimSuffix(String str, String suffix) {
		return removeSuffix(str, suffix);
	}
}
