/*
 * Spring bean that stores the application context in a static field when Spring creates it, so
 * static code can look up beans and configuration properties; every static method delegates to
 * that context or its Environment.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 应用上下文工具：取bean及配置
 */
@Component
public class AppUtil implements ApplicationContextAware {
	/**
	 * Null until Spring calls setApplicationContext, so any static method used earlier throws
	 * NullPointerException.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}

	public static Object getBean(String name) {
		return context.getBean(name);
	}

	public static <T> Map<String, T> getBeansOfType(Class<T> type) {
		return context.getBeansOfType(type);
	}

	public static String getProperty(String key) {
		return context.getEnvironment().getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return context.getEnvironment().getProperty(key, defaultValue);
	}

	public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
		return context.getEnvironment().getProperty(key, type, defaultValue);
	}
}
