/*
 * Persists the records that upload services create, read and delete; Attachment is the shown
 * implementation.
 */
package com.lc.ibps.components.upload.service;

import com.lc.ibps.api.base.file.FileInfo;

import java.util.Map;

/**
 * 文件记录的持久化
 */
public interface IFileInfoPersistenceService<T extends FileInfo> {

	T initFileInfo();

	/**
	 * 新增记录，没有id时生成；params中的 fileSize 记为大小
	 */
	T save(T fileInfo, Map<String, Object> params);

	T update(T fileInfo, Map<String, Object> params);

	/**
	 * Looks a record up by id; Attachment returns null when none exists.
	 */
	T getLoaclUpload(String id);

	/**
	 * @return 是否只有这一条记录引用该存储路径
	 */
	boolean isUnique(T fileInfo);

	/**
	 * Removes the record only; deleting stored content is left to the upload service.
	 */
	void deleteInfo(String id);

	/**
	 * @return 该md5的一条上传成功（未标记失败）的记录，没有时为null
	 */
	T getByIsFail(String md5);
}
