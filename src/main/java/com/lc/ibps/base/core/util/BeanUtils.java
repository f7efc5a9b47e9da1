package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

/**
 * 对象工具：null、空串、空集合、空Map、空数组为空。
 */
public class BeanUtils extends ObjectUtil {
}
