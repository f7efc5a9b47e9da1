/*
 * Stores uploaded files in MinIO and keeps their records through fileInfoPersistenceService, with
 * Redis hashes as a short-lived cache between calls. A whole-file upload buffers the stream, names
 * the object by the content MD5, uploads it and saves the record with the returned path.
 * checkFileExists looks up an earlier record or object for an MD5 and caches its path under a
 * Redis key built from the current user account and that MD5. saveFile later reads that path back
 * through getFileInfo(params), so it relies on a prior check for the same user and MD5. Download
 * and delete find the record by id and use its MD5 and path to reach the object.
 */
package com.lc.ibps.cloud.file.service.impl;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.file.util.MinioClient7Util;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.components.upload.constants.SaveType;
import com.lc.ibps.components.upload.impl.AbstractUploadService;
import com.lc.ibps.components.upload.util.UploadUtil;

import io.minio.MinioClient;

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
 * MinIO文件上传服务实现类
 */
public class UploadServiceMinioImpl<T extends FileInfo> extends AbstractUploadService<T> {
	private final static Logger logger = LoggerFactory.getLogger(UploadServiceMinioImpl.class);

	/**
	 * Redis key prefix for this storage type, the enum constant name "minio", passed with the user
	 * account and MD5 to appConfig.getRedisKey.
	 */
	private final static String KEY = SaveType.minio.name();

	private final static Short FAIL_SIGN = Short.valueOf("1");// 上传失败
	/**
	 * Field names inside each per-file Redis hash; checkFileExists writes them and
	 * getFileInfo(params) reads only the path.
	 */
	private final static String FILEINFO_FILEPATH = "fileInfo.filePath";
	private final static String FILEINFO_ID = "fileInfo.id";

	@Resource
	@Lazy
	private CurrentContext currentContext;
	@Resource
	@Lazy
	private AppConfig appConfig;
	@Resource
	@Lazy
	private MinioClient minioClient;


	public String getSaveType() {
		return SaveType.minio.name();
	}

	@Override
	public T uploadFile(InputStream is, Map<String, Object> params) throws Exception {
		T fileInfo = fileInfoPersistenceService.initFileInfo();
		String fileMd5 = MapUtil.getString(params, "fileMd5");
		String originalFileName = MapUtil.getString(params, "originalFilename");
		String chunk = MapUtil.getString(params, "chunk");
		String chunkSize = MapUtil.getString(params, "chunkSize");
		// Requests carrying both fileMd5 and chunk take the chunk branch; anything else is
		// uploaded below as one whole file.
		if (StringUtil.isNotBlank(fileMd5) && StringUtil.isNotBlank(chunk)) {
			Map<String, String> metaList = new HashMap<String, String>();
			metaList.put(chunk, chunkSize);
			String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
			if (RedisUtil.redisTemplate.hasKey(redisKey)) {

			}
		} else {
			// The whole stream is held in memory, and the MD5 of these bytes replaces any fileMd5
			// from params as the object's identity in MinIO.
			byte[] byteArray = IOUtils.toByteArray(is);
			fileMd5 = EncryptUtil.encryptMd5(byteArray);
			fileInfo = getFileInfo(fileInfo, params);
			chunk = "0";
			fileInfo.setMd5(fileMd5);
			// The failure mark is set before the upload and reset to null once it returns, so the
			// saved record never carries it; if uploadByBytes throws, the exception propagates and
			// nothing is saved.
			fileInfo.setIsFail(FAIL_SIGN);
			String filePath = MinioClient7Util.uploadByBytes(minioClient, "", fileInfo.getMd5(), originalFileName, byteArray);
			fileInfo.setIsFail(null);
			fileInfo.setFilePath(filePath);
			fileInfo = fileInfoPersistenceService.save(fileInfo, params);
		}
		return fileInfo;
	}

	@Override
	public void deleteFile(String[] deleteIds) throws Exception {
		for (int i = 0; i < deleteIds.length; i++) {
			String deleteId = deleteIds[i];
			// Ids with no record are logged and skipped, so the rest of the batch is still
			// processed.
			T fileInfo = fileInfoPersistenceService.getLoaclUpload(deleteId);
			if (BeanUtils.isEmpty(fileInfo)) {
				logger.warn("根据主键Id：{},获取不到对应的实体", deleteId);
				continue;
			}
			// The MinIO object is removed only when isUnique accepts the record, but the record is
			// deleted in every case.
			if (fileInfoPersistenceService.isUnique(fileInfo)) {
				MinioClient7Util.remove(minioClient, "", fileInfo.getMd5(), fileInfo.getFilePath());
			}
			fileInfoPersistenceService.deleteInfo(deleteId);
		}
	}

	@Override
	public T downloadFile(String downloadId) throws Exception {
		T loaclUpload = fileInfoPersistenceService.getLoaclUpload(downloadId);
		if (BeanUtils.isEmpty(loaclUpload)) {
			throw new Exception("根据主键Id：" + downloadId + ",获取不到对应的实体");
		}
		byte[] readByte = MinioClient7Util.downloadToBytes(minioClient, "", loaclUpload.getMd5(), loaclUpload.getFileName(), loaclUpload.getFilePath());
		loaclUpload.setFileBytes(readByte);
		return loaclUpload;
	}

	@Override
	public T saveFile(Map<String, Object> params) throws Exception {
		// The path comes from the Redis entry written by checkFileExists; when isDuplicate holds,
		// the object is copied and the record points at the copy.
		T fileInfo = getFileInfo(params);
		if (isDuplicate()) {
			transferTo(fileInfo);
		}
		return fileInfoPersistenceService.save(fileInfo,params);
	}

	/**
	 * 快速上传文件
	 *
	 * @param fileInfo
	 * @return
	 * @throws Exception
	 */
	public boolean checkFileExists(T fileInfo) throws Exception {
		// A record found by getByIsFail for this MD5 short-circuits: its path and id are cached
		// and false is returned without querying MinIO.
		T info = fileInfoPersistenceService.getByIsFail(fileInfo.getMd5());
		String redisKey = null;
		if (BeanUtils.isNotEmpty(info)) {
			redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), info.getMd5());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, info.getFilePath());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_ID, info.getId());
			// The entry expires after MinioClient7Util.getExpireTimeSeconds(), so saveFile must
			// follow within that window to see the cached path.
			RedisUtil.redisTemplate.expire(redisKey, MinioClient7Util.getExpireTimeSeconds(), TimeUnit.SECONDS);
			return false;
		}
		try {
			// Any exception here, including from stat when the object is not found, is caught and
			// the method returns false; on success only the path is cached and the result is true.
			MinioClient7Util.stat(minioClient, "", fileInfo.getMd5(), fileInfo.getFilePath());
			redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileInfo.getMd5());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, fileInfo.getFilePath());
			RedisUtil.redisTemplate.expire(redisKey, MinioClient7Util.getExpireTimeSeconds(), TimeUnit.SECONDS);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public boolean checkChunk(Map<String, Object> params) throws Exception {
		return false;
	}

	@Override
	public T mergeChunks(Map<String, Object> params) throws Exception {
		return null;
	}


	private T getFileInfo(T fileInfo, Map<String, Object> params) throws Exception {
		return UploadUtil.getFileInfo(fileInfo, params);
	}

	/**
	 * 初始化获取文件信息
	 *
	 * @param params
	 * @return
	 * @throws Exception
	 */
	private T getFileInfo(Map<String, Object> params) throws Exception {
		String fileMd5 = (String) params.get("fileMd5");
		T fileInfo = fileInfoPersistenceService.initFileInfo();
		String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
		// With no entry, whether never written or expired, filePath stays unset and
		// UploadUtil.getFileInfo fills the rest from params.
		Object filePath = RedisUtil.redisTemplate.opsForHash().get(redisKey, FILEINFO_FILEPATH);
		if (BeanUtils.isNotEmpty(filePath)) {
			fileInfo.setFilePath(filePath.toString());
		}
		return getFileInfo(fileInfo, params);
	}

	/**
	 * 转储文件
	 *
	 * @param fileInfo 文件信息
	 * @throws Exception
	 */
	private void transferTo(FileInfo fileInfo) throws Exception {
		// 复制文件
		try (InputStream readed = MinioClient7Util.download(minioClient, "", fileInfo.getMd5(), fileInfo.getFileName(), fileInfo.getFilePath())) {
			// Re-uploads the downloaded stream under the same MD5 and file name and adopts the new
			// path; try-with-resources closes the download stream even if the upload fails.
			String filePath = MinioClient7Util.upload(minioClient, "", fileInfo.getMd5(), fileInfo.getFileName(), readed);
			fileInfo.setFilePath(filePath);
		}
	}
}
