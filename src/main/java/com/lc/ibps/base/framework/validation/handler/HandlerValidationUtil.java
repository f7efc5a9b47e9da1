/*
 * Builds lock-based validators and releases them after the guarded work; each call makes a new
 * instance because a validator remembers the keys it acquired.
 */
package com.lc.ibps.base.framework.validation.handler;

import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

/**
 * 处理器校验工具
 */
public class HandlerValidationUtil {

	/**
	 * 唯一处理校验：同一(type, action, id)同时只能有一个请求处理。
	 *
	 * @param message       被占用时的错误信息，为空时用默认信息
	 * @param expireSeconds 占用的最长时间（秒），为空时60秒
	 */
	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator2(String type, String action, String message, Long expireSeconds) {
		return new UniqueHandlerValidation(type, action, message, expireSeconds);
	}

	public static void processAfterInvoke(IHandlerValidator<?> validator) {
		// Null-tolerant so callers can release in a finally block even when no validator was
		// created.
		if (validator != null) {
			validator.release();
		}
	}
}
