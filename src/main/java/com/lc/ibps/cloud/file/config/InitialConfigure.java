/*
 * Registers the storage beans for the file service. There are three interchangeable upload
 * services for AttachmentPo records, one each for FastDFS, MinIO and Aliyun OSS, and each is given
 * the persistence service from FileInfoPersistenceFactory before it is returned. There are also
 * two client beans, one MinIO and one OSS, built by the helper utilities. Spring creates both
 * client beans only after the bean named envUtil.
 */
package com.lc.ibps.cloud.file.config;

import com.aliyun.oss.OSS;
import com.lc.ibps.cloud.config.AbstractInitialConfigure;
import com.lc.ibps.cloud.file.service.impl.UploadServiceAliyunOSSImpl;
import com.lc.ibps.cloud.file.service.impl.UploadServiceFastDFSImpl;
import com.lc.ibps.cloud.file.service.impl.UploadServiceMinioImpl;
import com.lc.ibps.cloud.file.util.AliyunOssUtil;
import com.lc.ibps.cloud.file.util.MinioClient7Util;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.components.upload.service.IUploadService;
import com.lc.ibps.components.upload.util.FileInfoPersistenceFactory;

import io.minio.MinioClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration(value = "fileServerInitialConfigure")
public class InitialConfigure extends AbstractInitialConfigure {

	/**
	 * Each upload bean has a distinct name, so consumers choose the backend by qualifier rather
	 * than by type, since all three share the IUploadService<AttachmentPo> type.
	 */
	@Bean(name = "uploadServiceFastdfsImpl")
	public IUploadService<AttachmentPo> uploadServiceFastdfs() {
		IUploadService<AttachmentPo> uploadService = new UploadServiceFastDFSImpl<>();
		// The persistence service is set here, at creation, so the bean is complete before any
		// other bean can receive it.
		uploadService.setFileInfoPersistenceService(FileInfoPersistenceFactory.getIUploadResultPersistence());
		return uploadService;
	}

	@Bean(name = "uploadServiceMinioImpl")
	public IUploadService<AttachmentPo> uploadServiceMinio() {
		IUploadService<AttachmentPo> uploadService = new UploadServiceMinioImpl<>();
		uploadService.setFileInfoPersistenceService(FileInfoPersistenceFactory.getIUploadResultPersistence());
		return uploadService;
	}
	
	
	@Bean(name = "uploadServiceAliyunOSSImpl")
	public IUploadService<AttachmentPo> uploadServiceAliyunOSSImpl() {
		IUploadService<AttachmentPo> uploadService = new UploadServiceAliyunOSSImpl<>();
		uploadService.setFileInfoPersistenceService(FileInfoPersistenceFactory.getIUploadResultPersistence());
		return uploadService;
	}

	@Bean
	@DependsOn("envUtil")
	public MinioClient minioClient() {
		return MinioClient7Util.createMinioClient();
	}
	
	/**
	 * This also waits for envUtil; the client is built entirely by AliyunOssUtil.create().
	 */
	@Bean
	@DependsOn("envUtil")
	public OSS aliyunOSSClient() {
		return AliyunOssUtil.create();
	}
	
	
}
