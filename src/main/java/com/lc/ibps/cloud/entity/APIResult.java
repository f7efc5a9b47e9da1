/*
 * Response envelope holding a status code, message, cause, typed payload and named extra
 * variables.
 */
package com.lc.ibps.cloud.entity;

import com.lc.ibps.api.base.constants.StateEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * 接口返回结果
 */
public class APIResult<T> {
	/**
	 * Defaults to 200, so a result reports success unless setState is called.
	 */
	private int state = StateEnum.SUCCESS.getCode();
	private String message;
	private String cause;
	private T data;
	/**
	 * Starts empty; addVariable replaces an earlier value with the same name.
	 */
	private Map<String, Object> variables = new HashMap<>();

	public void addVariable(String name, Object value) {
		variables.put(name, value);
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}
}
