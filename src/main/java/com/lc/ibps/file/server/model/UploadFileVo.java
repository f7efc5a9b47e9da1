/*
 * Carries upload parameters as JSON: file md5, chunk position and size, name, size, and extra
 * parameters. It can be built from a JSON string through valueOf.
 */
package com.lc.ibps.file.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lc.ibps.base.core.util.JacksonUtil;

/**
 * 文件上传对象
 */
public class UploadFileVo {
	private String uploadType;
	private String fileMd5;
	private boolean isChunk;
	/**
	 * Pinned to "chunk" so the getter and setter map to one property.
	 */
	private String chunk;
	private String chunkSize;
	private String paramJson;
	private String fileName;
	/**
	 * Boxed, so a missing size stays null.
	 */
	private Long fileSize;
	/**
	 * Jackson derives the name "fileExists" from isFileExists() and setFileExists.
	 */
	private boolean isFileExists;

	/**
	 * 由JSON表单字段转换
	 */
	public static UploadFileVo valueOf(String json) {
		// Used when the object arrives as a string, for example a request parameter.
		return JacksonUtil.getDTO(json, UploadFileVo.class);
	}

	public String getUploadType() {
		return uploadType;
	}

	public void setUploadType(String uploadType) {
		this.uploadType = uploadType;
	}

	public String getFileMd5() {
		return fileMd5;
	}

	public void setFileMd5(String fileMd5) {
		this.fileMd5 = fileMd5;
	}

	@JsonProperty("isChunk")
	public boolean isChunk() {
		return isChunk;
	}

	public void setIsChunk(boolean isChunk) {
		this.isChunk = isChunk;
	}

	@JsonProperty("chunk")
	public String getChunk() {
		return chunk;
	}

	@JsonProperty("chunk")
	public void setChunk(String chunk) {
		this.chunk = chunk;
	}

	public String getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(String chunkSize) {
		this.chunkSize = chunkSize;
	}

	public String getParamJson() {
		return paramJson;
	}

	public void setParamJson(String paramJson) {
		this.paramJson = paramJson;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isFileExists() {
		return isFileExists;
	}

	public void setFileExists(boolean isFileExists) {
		this.isFileExists = isFileExists;
	}
}
