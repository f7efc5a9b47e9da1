/*
 * Fetches the record-store bean from the application context, either by type or by bean name.
 */
package com.lc.ibps.components.upload.util;

import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;

/**
 * 取文件记录的持久化服务bean
 */
public class FileInfoPersistenceFactory {

	@SuppressWarnings("unchecked")
	public static <T extends FileInfo> IFileInfoPersistenceService<T> getIUploadResultPersistence() {
		// Unchecked cast: the caller's T is not checked against the bean's record type.
		return AppUtil.getBean(IFileInfoPersistenceService.class);
	}

	@SuppressWarnings("unchecked")
	public static <T extends FileInfo> IFileInfoPersistenceService<T> getIUploadResultPersistence(String beanId) {
		// Unchecked cast: a bean of another type fails only with a ClassCastException at the
		// caller.
		return (IFileInfoPersistenceService<T>) AppUtil.getBean(beanId);
	}
}
