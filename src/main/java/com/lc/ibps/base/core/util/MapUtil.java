/*
 * Adds getString, which returns a map value converted to a String by Hutool.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

/**
 * Map工具
 */
public class MapUtil extends cn.hutool.core.map.MapUtil {

	public static String getString(Map<?, ?> map, Object key) {
		return getStr(map, key);
	}
}
