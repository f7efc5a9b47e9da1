package com.lc.ibps.base.core.util;

/**
 * 数组工具
 */
public class ArrayUtil extends cn.hutool.core.util.ArrayUtil {
}
