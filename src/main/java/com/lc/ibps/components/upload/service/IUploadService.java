/*
 * Contract for one storage backend: upload, delete, download, and md5- and chunk-based resumable
 * uploads. UploadStrategySelector picks an implementation by getSaveType.
 */
package com.lc.ibps.components.upload.service;

import com.lc.ibps.api.base.file.FileInfo;

import java.io.InputStream;
import java.util.Map;

/**
 * 文件上传服务，每种存储方式一个实现
 */
public interface IUploadService<T extends FileInfo> {

	/**
	 * @return 存储方式，SaveType的名称
	 */
	String getSaveType();

	/**
	 * Must be set before any call that reads or writes records.
	 */
	void setFileInfoPersistenceService(IFileInfoPersistenceService<T> fileInfoPersistenceService);

	T uploadFile(InputStream is, Map<String, Object> params) throws Exception;

	/**
	 * Takes several ids in one call.
	 */
	void deleteFile(String[] deleteIds) throws Exception;

	T downloadFile(String downloadId) throws Exception;

	/**
	 * 保存已存储的文件（先经checkMd5找到）的记录
	 */
	T saveFile(Map<String, Object> params) throws Exception;

	/**
	 * In AbstractUploadService, true when storage or a non-failed record already has this md5.
	 */
	boolean checkMd5(String fileMd5) throws Exception;

	/**
	 * @return 该分块是否还需上传
	 */
	boolean checkChunk(Map<String, Object> params) throws Exception;

	/**
	 * Joins the uploaded chunks into one file and returns its record.
	 */
	T mergeChunks(Map<String, Object> params) throws Exception;

	byte[] getFile(String fileId) throws Exception;
}
