/*
 * Base for storage-specific upload services. It keeps the record store injected through the setter
 * and implements checkMd5 and getFile on top of the subclass's checkFileExists and downloadFile.
 * checkFileExists must cache the found path for a later saveFile call, so saveFile depends on a
 * prior checkMd5.
 */
package com.lc.ibps.components.upload.impl;

import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;
import com.lc.ibps.components.upload.service.IUploadService;

/**
 * 上传服务基类
 */
public abstract class AbstractUploadService<T extends FileInfo> implements IUploadService<T> {

	/**
	 * Must be set before checkMd5 runs, since checkMd5 uses it to build and look up records.
	 */
	protected IFileInfoPersistenceService<T> fileInfoPersistenceService;

	@Override
	public void setFileInfoPersistenceService(IFileInfoPersistenceService<T> fileInfoPersistenceService) {
		this.fileInfoPersistenceService = fileInfoPersistenceService;
	}

	/**
	 * 查存储中是否已有该文件，有则缓存其路径供saveFile使用
	 */
	public abstract boolean checkFileExists(T fileInfo) throws Exception;

	/**
	 * @return 相同文件再次保存时是否另存一份（配置 file.upload.duplicate，默认共用）
	 */
	protected boolean isDuplicate() {
		// Reads file.upload.duplicate as a Boolean, false when unset.
		return AppUtil.getProperty("file.upload.duplicate", Boolean.class, false);
	}

	/**
	 * @return 存储中已有该文件，或有该md5上传成功的记录（checkFileExists 已缓存其路径）
	 */
	@Override
	public boolean checkMd5(String fileMd5) throws Exception {
		// A blank record carrying only the md5 is enough for the storage lookup.
		T fileInfo = fileInfoPersistenceService.initFileInfo();
		fileInfo.setMd5(fileMd5);
		// || short-circuits: the record query runs only when storage has no match.
		return checkFileExists(fileInfo) || BeanUtils.isNotEmpty(fileInfoPersistenceService.getByIsFail(fileMd5));
	}

	@Override
	public byte[] getFile(String fileId) throws Exception {
		// Downloads the whole record and returns only its bytes.
		return downloadFile(fileId).getFileBytes();
	}
}
