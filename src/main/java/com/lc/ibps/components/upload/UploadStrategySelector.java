/*
 * Picks the upload service bean whose save type matches the file.saveType property.
 */
package com.lc.ibps.components.upload;

import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.components.upload.service.IUploadService;

import org.springframework.stereotype.Component;

/**
 * 按配置 file.saveType 选择上传服务
 */
@Component
public class UploadStrategySelector<T extends FileInfo> {

	@SuppressWarnings("unchecked")
	public IUploadService<T> getIUploadService() {
		// Defaults to fastdfs when the property is unset.
		String saveType = AppUtil.getProperty("file.saveType", "fastdfs");
		// Returns the first bean whose getSaveType equals the setting, so only one bean per save
		// type should exist.
		for (IUploadService<?> uploadService : AppUtil.getBeansOfType(IUploadService.class).values()) {
			if (saveType.equals(uploadService.getSaveType())) {
				return (IUploadService<T>) uploadService;
			}
		}
		// Thrown when no bean matches, for example a misspelled save type.
		throw new IllegalStateException("No upload service for file.saveType " + saveType);
	}
}
