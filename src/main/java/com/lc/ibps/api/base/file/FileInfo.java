/*
 * Contract for a stored file's record: id, name, extension, storage path, MD5, failure flag and
 * optional in-memory content.
 */
package com.lc.ibps.api.base.file;

/**
 * 文件信息
 */
public interface FileInfo {

	String getId();

	void setId(String id);

	String getFileName();

	void setFileName(String fileName);

	String getExt();

	void setExt(String ext);

	String getFilePath();

	void setFilePath(String filePath);

	String getMd5();

	void setMd5(String md5);

	Short getIsFail();

	void setIsFail(Short isFail);

	byte[] getFileBytes();

	void setFileBytes(byte[] fileBytes);
}
