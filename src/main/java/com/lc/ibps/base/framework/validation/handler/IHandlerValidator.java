package com.lc.ibps.base.framework.validation.handler;

/**
 * 处理器校验
 *
 * @param <T> 校验类型
 */
public interface IHandlerValidator<T> {

	/**
	 * 校验并占用
	 */
	HandlerValidationErrors validate(Object[] args);

	/**
	 * 处理结束后释放占用
	 */
	void release();
}
