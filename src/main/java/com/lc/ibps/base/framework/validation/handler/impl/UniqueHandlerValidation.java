/*
 * Guards each argument id with a Redis key: validate claims the keys, recording those it won and
 * one error per key already taken; release deletes only the recorded keys.
 */
package com.lc.ibps.base.framework.validation.handler.impl;

import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 唯一处理校验：以Redis键 lock:type:action:id 占用，已被其它请求占用的id报错。
 */
public class UniqueHandlerValidation implements IHandlerValidator<UniqueHandlerValidation> {
	private final String prefix;
	private final String message;
	private final long expireSeconds;
	private final List<String> held = new ArrayList<>();

	public UniqueHandlerValidation(String type, String action, String message, Long expireSeconds) {
		// Joining a trailing empty string leaves a final colon: type "file", action "upload" and
		// id 42 give "lock:file:upload:42".
		this.prefix = String.join(":", "lock", type, action, "");
		this.message = message == null ? "正在处理中，请稍候" : message;
		this.expireSeconds = expireSeconds == null ? 60L : expireSeconds;
	}

	@Override
	public HandlerValidationErrors validate(Object[] args) {
		HandlerValidationErrors errors = new HandlerValidationErrors();
		for (Object id : args) {
			String key = prefix + id;
			// SET with NX and expiry is one atomic command; a null reply counts as lost, and the
			// expiry frees a key that release never deletes.
			if (Boolean.TRUE.equals(RedisUtil.redisTemplate.opsForValue().setIfAbsent(key, "1", expireSeconds, TimeUnit.SECONDS))) {
				held.add(key);
			} else {
				errors.addError(message);
			}
		}
		return errors;
	}

	@Override
	public void release() {
		RedisUtil.redisTemplate.delete(held);
		held.clear();
	}
}
