/*
 * Fixed status codes, each pairing a numeric code with a Chinese display text, used in API results
 * and in the states of thrown BaseException.
 */
package com.lc.ibps.api.base.constants;

/**
 * 返回状态
 */
public enum StateEnum {
	SUCCESS(200, "成功"),
	REQUEST_407(407, "文件不存在"),
	ERROR_ATTACHMENT(6000001, "附件处理出错");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
