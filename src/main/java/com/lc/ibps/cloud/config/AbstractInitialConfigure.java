/*
 * Injects the AppUtil bean into every subclass, so Spring creates AppUtil before the subclass.
 */
package com.lc.ibps.cloud.config;

import com.lc.ibps.base.core.util.AppUtil;

import javax.annotation.Resource;

/**
 * 初始配置基类：子类的@Bean方法通过AppUtil取持久化服务，故先注入AppUtil，使应用上下文在其之前就绪。
 */
public abstract class AbstractInitialConfigure {

	@Resource
	protected AppUtil appUtil;
}
