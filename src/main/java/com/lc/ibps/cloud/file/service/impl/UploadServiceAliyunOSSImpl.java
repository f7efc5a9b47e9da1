/*
 * Stores uploaded files as objects in Aliyun OSS and keeps their records through the inherited
 * fileInfoPersistenceService, keyed by content MD5. A whole-file upload buffers the stream, hashes
 * it, writes the object and saves the record. Downloads and deletions look the record up by id
 * before touching the object. checkFileExists and the params-only getFileInfo share a Redis hash
 * per save type, current user account and MD5, which holds the stored path and record id. A path
 * cached by checkFileExists is therefore reused when saveFile later builds the record.
 */
package com.lc.ibps.cloud.file.service.impl;

import com.aliyun.oss.OSS;
import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.file.util.AliyunOssUtil;
import com.lc.ibps.cloud.file.util.MinioClient7Util;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.components.upload.constants.SaveType;
import com.lc.ibps.components.upload.impl.AbstractUploadService;
import com.lc.ibps.components.upload.util.UploadUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;

/**
 * 重写阿里云上传
 */
public class UploadServiceAliyunOSSImpl<T extends FileInfo> extends AbstractUploadService<T> {
	private static final Logger logger = LoggerFactory.getLogger(UploadServiceAliyunOSSImpl.class);

	/**
	 * Save-type name used as the first part of every Redis key built here.
	 */
	private static final String KEY = SaveType.aliyunoss.name();

	private static final Short FAIL_SIGN = 1;

	private static final String FILEINFO_FILEPATH = "fileInfo.filePath";
	private static final String FILEINFO_ID = "fileInfo.id";

	@Resource
	@Lazy
	private CurrentContext currentContext;

	@Resource
	@Lazy
	private AppConfig appConfig;

	@Resource
	@Lazy
	private OSS aliyunOSSClient;

	public String getSaveType() {
		return SaveType.aliyunoss.name();
	}

	@Override
	public T uploadFile(InputStream is, Map<String, Object> params) throws Exception {
		T fileInfo = fileInfoPersistenceService.initFileInfo();
		String fileMd5 = MapUtil.getString(params, "fileMd5");
		String originalFileName = MapUtil.getString(params, "originalFilename");
		String chunk = MapUtil.getString(params, "chunk");
		String chunkSize = MapUtil.getString(params, "chunkSize");
		if (StringUtil.isNotBlank(fileMd5) && StringUtil.isNotBlank(chunk)) {
			// 分块上传暂不支持
			Map<String, String> metaList = new HashMap<String, String>();
			metaList.put(chunk, chunkSize);
			String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
			if (RedisUtil.redisTemplate.hasKey(redisKey)) {
			}
		} else {
			// The whole stream is read into memory because the bytes are used twice, once for the
			// MD5 and once for the upload.
			byte[] byteArray = IOUtils.toByteArray(is);
			fileMd5 = EncryptUtil.encryptMd5(byteArray);
			fileInfo = getFileInfo(fileInfo,params);
			chunk = "0";
			fileInfo.setMd5(fileMd5);
			// The record is marked failed only for the duration of the OSS call and cleared once
			// it returns, so the record saved below has a null fail flag. If the upload throws,
			// nothing is saved.
			fileInfo.setIsFail(FAIL_SIGN);
			String filePath = AliyunOssUtil.uploadByBytes(aliyunOSSClient, "", fileInfo.getMd5(), originalFileName, byteArray);
			fileInfo.setIsFail(null);
			fileInfo.setFilePath(filePath);
			fileInfo = fileInfoPersistenceService.save(fileInfo, params);
		}
		return fileInfo;
	}

	@Override
	public void deleteFile(String[] deleteIds) throws Exception {
		// Each id is handled on its own; a missing record is logged and skipped, and the loop goes
		// on.
		for (int i = 0; i < deleteIds.length; i++) {
			String deleteId = deleteIds[i];
			// 根据主键ID查询实体
			T fileInfo = fileInfoPersistenceService.getLoaclUpload(deleteId);
			if (BeanUtils.isEmpty(fileInfo)) {
				logger.warn("根据主键Id：{},获取不到对应的实体", deleteId);
				continue;
			}
			// 查询文件引用计数
			if (fileInfoPersistenceService.isUnique(fileInfo)) {
				// The object is removed only when isUnique holds for this record; the record
				// itself is deleted in every case.
				AliyunOssUtil.remove(aliyunOSSClient, "", fileInfo.getMd5(), fileInfo.getFilePath());
			}
			// 删除数据库记录
			fileInfoPersistenceService.deleteInfo(deleteId);
		}

	}

	@Override
	public T downloadFile(String downloadId) throws Exception {
		T loaclUpload = fileInfoPersistenceService.getLoaclUpload(downloadId);
		if (BeanUtils.isEmpty(loaclUpload)) {
			throw new Exception("根据主键Id：" + downloadId + ",获取不到对应的实体");
		}
		// The whole object is read into a byte array and attached to the record.
		byte[] readByte = AliyunOssUtil.downloadToBytes(aliyunOSSClient, "", loaclUpload.getMd5(), loaclUpload.getFileName(), loaclUpload.getFilePath());
		// 写出文件
		loaclUpload.setFileBytes(readByte);
		return loaclUpload;
	}

	@Override
	public T saveFile(Map<String, Object> params) throws Exception {
		T fileInfo = getFileInfo(params);
		// isDuplicate() comes from the base class; when true, the object at the cached path is
		// copied to a new path and the record points at the copy.
		if (isDuplicate()) {
			transferTo(fileInfo);
		}
		return fileInfoPersistenceService.save(fileInfo, params);
	}

	public boolean checkFileExists(T fileInfo) throws Exception {
		// A record found by MD5 caches its path and id and returns false. Only when none is found
		// is the object probed with stat: success caches the path without an id and returns true,
		// and any exception returns false.
		T info = fileInfoPersistenceService.getByIsFail(fileInfo.getMd5());
		String redisKey = null;
		if (BeanUtils.isNotEmpty(info)) {
			redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), info.getMd5());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, info.getFilePath());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_ID, info.getId());
			// The hash expires after MinioClient7Util's expiry seconds, so saveFile only finds the
			// path if it runs within that window.
			RedisUtil.redisTemplate.expire(redisKey, MinioClient7Util.getExpireTimeSeconds(), TimeUnit.SECONDS);
			return false;
		}
		
		try {
			AliyunOssUtil.stat(aliyunOSSClient, "", fileInfo.getMd5(), fileInfo.getFilePath());
			redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileInfo.getMd5());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, fileInfo.getFilePath());
			RedisUtil.redisTemplate.expire(redisKey, MinioClient7Util.getExpireTimeSeconds(), TimeUnit.SECONDS);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private T getFileInfo(T fileInfo, Map<String, Object> params) throws Exception {
		return UploadUtil.getFileInfo(fileInfo, params);
	}

	/**
	 * Starts from a fresh entity and presets filePath when one is cached for this user and MD5,
	 * then lets UploadUtil fill the rest from params.
	 */
	private T getFileInfo(Map<String, Object> params) throws Exception {
		String fileMd5 = (String)params.get("fileMd5");
		T fileInfo = fileInfoPersistenceService.initFileInfo();
		String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
		Object filePath = RedisUtil.redisTemplate.opsForHash().get(redisKey, FILEINFO_FILEPATH);
		if (BeanUtils.isNotEmpty(filePath)) {
			fileInfo.setFilePath(filePath.toString());
		}
		return getFileInfo(fileInfo, params);
	}

	private void transferTo(FileInfo fileInfo) throws Exception {
		// try-with-resources closes the download stream after the upload has read it, also when
		// the upload throws.
		try (InputStream readed = AliyunOssUtil.download(aliyunOSSClient, "", fileInfo.getMd5(), fileInfo.getFileName(), fileInfo.getFilePath())) {
			String filePath = AliyunOssUtil.upload(aliyunOSSClient, "", fileInfo.getMd5(), fileInfo.getFileName(),readed);
			fileInfo.setFilePath(filePath);
		}
	}

	@Override
	public boolean checkChunk(Map<String, Object> params) throws Exception {
		return false;
	}

	@Override
	public T mergeChunks(Map<String, Object> params) throws Exception {
		return null;
	}

}
