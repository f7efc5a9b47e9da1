/*
 * Reads request parameters with defaults, and writes file downloads or a plain-text not-found
 * reply to the servlet response.
 */
package com.lc.ibps.base.web.util;

import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/**
 * 请求及下载工具
 */
public class RequestUtil {

	public static String getString(HttpServletRequest request, String key) {
		return getString(request, key, null);
	}

	public static String getString(HttpServletRequest request, String key, String defaultValue) {
		String value = request.getParameter(key);
		// An empty parameter is treated as absent and yields the default.
		return StringUtil.isEmpty(value) ? defaultValue : value;
	}

	public static Boolean getBoolean(HttpServletRequest request, String key, boolean defaultValue) {
		String value = request.getParameter(key);
		// Boolean.valueOf accepts only "true" in any case, so "yes" or "1" give false, not the
		// default.
		return StringUtil.isEmpty(value) ? defaultValue : Boolean.valueOf(value);
	}

	public static void downLoadFileByByte(HttpServletRequest request, HttpServletResponse response, byte[] data, String fileName) throws IOException {
		response.setContentType("application/octet-stream");
		// With a charset, ContentDisposition writes the extended filename* form, so Chinese names
		// survive in the header.
		response.setHeader(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString());
		response.setContentLength(data.length);
		response.getOutputStream().write(data);
	}

	public static void downLoadFile(HttpServletRequest request, HttpServletResponse response, String fullPath, String fileName) throws IOException {
		// Loads the whole file into memory before writing it.
		downLoadFileByByte(request, response, FileUtil.readByte(fullPath), fileName);
	}

	/**
	 * 文件不存在：404，正文为提示文字
	 */
	public static void responseNotExsitsFile(HttpServletResponse response) throws IOException {
		// Once headers are sent the status can no longer change, and reset would throw
		// IllegalStateException.
		if (response.isCommitted()) {
			return;
		}
		// Drops buffered output and headers, including any download headers set earlier.
		response.reset();
		response.setStatus(HttpStatus.NOT_FOUND.value());
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write("文件不存在");
	}
}
