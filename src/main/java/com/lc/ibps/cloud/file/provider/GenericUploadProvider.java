/*
 * Base for upload controllers that builds one upload service per instance, lazily and cached in a
 * field. On first use it asks the injected strategy selector for a service and attaches a
 * file-info persistence service, either looked up by bean id or passed in directly. Later calls
 * return the cached service and ignore their argument, so the persistence chosen on the first call
 * stays for the life of the instance.
 */
package com.lc.ibps.cloud.file.provider;

import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.components.upload.UploadStrategySelector;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;
import com.lc.ibps.components.upload.service.IUploadService;
import com.lc.ibps.components.upload.util.FileInfoPersistenceFactory;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;

public abstract class GenericUploadProvider extends GenericProvider {
	@Resource
	@Lazy
	private UploadStrategySelector<AttachmentPo> uploadStrategySelector;
	private IUploadService<AttachmentPo> uploadService;

	protected IUploadService<AttachmentPo> getUploadService() throws Exception {
		// Delegates to the overload matching the factory's default lookup. That lookup runs on
		// every call, even once the service is cached and its result goes unused.
		return getUploadService(FileInfoPersistenceFactory.getIUploadResultPersistence());
	}

	protected IUploadService<AttachmentPo> getUploadService(String beanId) throws Exception {
		if (uploadService == null) {
			uploadService = uploadStrategySelector.getIUploadService();
			uploadService.setFileInfoPersistenceService(FileInfoPersistenceFactory.getIUploadResultPersistence(beanId));
		}
		return uploadService;
	}

	protected IUploadService<AttachmentPo> getUploadService(IFileInfoPersistenceService<AttachmentPo> fileInfoPersistenceService) throws Exception {
		if (uploadService == null) {
			uploadService = uploadStrategySelector.getIUploadService();
			uploadService.setFileInfoPersistenceService(fileInfoPersistenceService);
		}
		return uploadService;
	}
}
