/*
 * Builds Redis keys prefixed with spring.application.name, which defaults to file-server.
 */
package com.lc.ibps.cloud.redis.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Redis键：应用名:各部分，以冒号分隔
 */
@Component
public class AppConfig {

	@Value("${spring.application.name:file-server}")
	private String applicationName;

	public String getRedisKey(String... parts) {
		// Parts "a","b" give "file-server:a:b"; no parts give "file-server:".
		return applicationName + ":" + String.join(":", parts);
	}
}
