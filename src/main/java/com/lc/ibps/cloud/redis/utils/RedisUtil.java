/*
 * Exposes the Spring-managed StringRedisTemplate through a static field, so code that is not
 * injected can reach Redis.
 */
package com.lc.ibps.cloud.redis.utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis工具：静态的redisTemplate
 */
@Component
public class RedisUtil {
	public static StringRedisTemplate redisTemplate;

	/**
	 * Spring calls this setter when it creates the bean; the static field stays null until then.
	 */
	@Autowired
	public void setRedisTemplate(StringRedisTemplate template) {
		redisTemplate = template;
	}
}
