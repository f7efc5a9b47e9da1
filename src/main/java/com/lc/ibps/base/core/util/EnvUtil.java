/*
 * Keeps Spring's Environment in a static field once the bean is created, so static code can read
 * typed properties with defaults.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 配置工具，bean名为envUtil，供依赖它的bean在配置就绪后创建。
 */
@Component("envUtil")
public class EnvUtil implements EnvironmentAware {
	/**
	 * Null until setEnvironment runs; a property read before then throws NullPointerException.
	 */
	private static Environment environment;

	@Override
	public void setEnvironment(Environment env) {
		environment = env;
	}

	public static String getProperty(String key, String defaultValue) {
		return environment.getProperty(key, defaultValue);
	}

	public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
		return environment.getProperty(key, type, defaultValue);
	}
}
