/*
 * Unchecked exception that carries a numeric status code, such as a StateEnum code, beside its
 * message.
 */
package com.lc.ibps.base.core.exception;

/**
 * 带状态码的业务异常
 */
public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int state;

	public BaseException(int state, String message) {
		super(message);
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
