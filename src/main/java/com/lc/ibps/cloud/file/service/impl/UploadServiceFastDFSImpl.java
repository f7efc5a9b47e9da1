/*
 * Stores uploaded files in FastDFS, either in one call or as chunks appended to a single appender
 * file, and keeps records through the inherited fileInfoPersistenceService. For chunked uploads, a
 * Redis hash keyed by save type, current user account and MD5 holds the stored path and record id.
 * The first chunk creates the file, the record and the hash, and later chunks append to the cached
 * path. checkChunk compares chunk sizes in the file's metadata, and mergeChunks updates the record
 * named by the cached id. The hash expires after fastDFSConfig.getExpireTime() seconds, so all
 * steps of one upload must fall inside that window.
 */
package com.lc.ibps.cloud.file.service.impl;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.fastdfs.client.FastDFSClient;
import com.lc.ibps.cloud.fastdfs.config.FastDFSConfig;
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
 * 重写fastdfs上传
 */
public class UploadServiceFastDFSImpl<T extends FileInfo> extends AbstractUploadService<T> {
	private static final Logger logger = LoggerFactory.getLogger(UploadServiceFastDFSImpl.class);

	private static final String KEY = SaveType.fastdfs.name();

	private static final Short FAIL_SIGN = 1;

	private static final String FILEINFO_FILEPATH = "fileInfo.filePath";
	private static final String FILEINFO_ID = "fileInfo.id";

	@Resource
	@Lazy
	private CurrentContext currentContext;

	@Resource
	@Lazy
	protected AppConfig appConfig;

	@Resource
	@Lazy
	private FastDFSClient fastDFSClient;
	
	@Resource
	@Lazy
	private FastDFSConfig fastDFSConfig;

	public String getSaveType() {
		return SaveType.fastdfs.name();
	}

	@Override
	public T uploadFile(InputStream is, Map<String, Object> params) throws Exception {
		T fileInfo = fileInfoPersistenceService.initFileInfo();
		String fileMd5 = (String)params.get("fileMd5");
		String chunk = (String)params.get("chunk");
		String chunkSize = (String)params.get("chunkSize");
		// originalFilename must be present because toString is called on it; its extension is
		// passed to FastDFS on both paths.
		String fileExt = FileUtil.getFileExt(params.get("originalFilename").toString());
		byte[] byteArray = IOUtils.toByteArray(is);
		// Maps this chunk's number to its size, e.g. chunk "2" to "1048576"; checkChunk later
		// reads this metadata back.
		Map<String, String> metaList = new HashMap<String, String>();
		metaList.put(chunk, chunkSize);
		// Both fileMd5 and chunk are needed for the chunked path; without either, the stream is
		// stored as a whole file.
		if (StringUtil.isNotBlank(fileMd5) && StringUtil.isNotBlank(chunk)) {
			String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
			// An existing hash means an earlier chunk already created the appender file. This
			// chunk's bytes are appended to the cached path, and the metadata is set to this
			// chunk's entry.
			if (RedisUtil.redisTemplate.hasKey(redisKey)) {
				// 获取已经上传的文件
				String filePath = RedisUtil.redisTemplate.opsForHash().get(redisKey, FILEINFO_FILEPATH).toString();
				fastDFSClient.appendFile(filePath, byteArray);
				fastDFSClient.setMetadata(filePath, metaList);
			} else {
				// 第一次上传进行分块合并
				fileInfo.setIsFail(FAIL_SIGN);
				String filePath = fastDFSClient.uploadAppenderFile(byteArray, fileExt, metaList);
				fileInfo.setIsFail(null);
				fileInfo.setFilePath(filePath);
				fileInfo = fileInfoPersistenceService.save(fileInfo, params);
				RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, filePath);
				RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_ID, fileInfo.getId());
				RedisUtil.redisTemplate.expire(redisKey, fastDFSConfig.getExpireTime(), TimeUnit.SECONDS);
			}
		} else {
			fileInfo = getFileInfo(fileInfo,params);
			// The MD5 is computed from the bytes themselves, replacing any fileMd5 given in
			// params.
			fileMd5 = EncryptUtil.encryptMd5(byteArray);
			chunk = "0";
			fileInfo.setMd5(fileMd5);
			fileInfo.setIsFail(FAIL_SIGN);
			String filePath = fastDFSClient.uploadFile(byteArray, fileExt);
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
			// 根据主键ID查询实体
			T fileInfo = fileInfoPersistenceService.getLoaclUpload(deleteId);
			if (BeanUtils.isEmpty(fileInfo)) {
				logger.warn("根据主键Id：{},获取不到对应的实体", deleteId);
				continue;
			}
			// 查询文件引用计数
			if (fileInfoPersistenceService.isUnique(fileInfo)) {
				// The stored file is deleted only when isUnique holds; the record is deleted in
				// every case.
				fastDFSClient.deleteFile(fileInfo.getFilePath());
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
		byte[] readByte = fastDFSClient.downloadFile(loaclUpload.getFilePath());
		// 写出文件
		loaclUpload.setFileBytes(readByte);
		return loaclUpload;
	}

	@Override
	public T saveFile(Map<String, Object> params) throws Exception {
		T fileInfo = getFileInfo(params);
		// When isDuplicate() is true, the stored file is copied to a new path first, so the saved
		// record points at the copy.
		if (isDuplicate()) {
			transferTo(fileInfo);
		}
		return fileInfoPersistenceService.save(fileInfo, params);
	}

	public boolean checkFileExists(T fileInfo) throws Exception {
		// A record found by MD5 caches its path and id and returns false. Otherwise, non-empty
		// FastDFS file info for the path caches the path and returns true.
		T info = fileInfoPersistenceService.getByIsFail(fileInfo.getMd5());
		String redisKey = null;
		if (BeanUtils.isNotEmpty(info)) {
			redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), info.getMd5());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, info.getFilePath());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_ID, info.getId());
			RedisUtil.redisTemplate.expire(redisKey, fastDFSConfig.getExpireTime(), TimeUnit.SECONDS);
			return false;
		}
		
		if(BeanUtils.isNotEmpty(fastDFSClient.getFileInfo(fileInfo.getFilePath()))) {
			redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileInfo.getMd5());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, fileInfo.getFilePath());
			RedisUtil.redisTemplate.expire(redisKey, fastDFSConfig.getExpireTime(), TimeUnit.SECONDS);
			return true;
		}
		
		return false;
	}

	private T getFileInfo(T fileInfo, Map<String, Object> params) throws Exception {
		return UploadUtil.getFileInfo(fileInfo, params);
	}

	private T getFileInfo(Map<String, Object> params) throws Exception {
		String fileMd5 = (String)params.get("fileMd5");
		T fileInfo = fileInfoPersistenceService.initFileInfo();
		String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
		Object filePath = RedisUtil.redisTemplate.opsForHash().get(redisKey,FILEINFO_FILEPATH);
		if(BeanUtils.isNotEmpty(filePath)) {
			fileInfo.setFilePath(filePath.toString());
		}
		return getFileInfo(fileInfo, params);
	}

	private void transferTo(FileInfo fileInfo) throws Exception {
		// The copy is made by downloading the bytes and uploading them as a new ordinary file with
		// the same extension and no metadata.
		byte[] readByte = fastDFSClient.downloadFile(fileInfo.getFilePath());
		String filePath = fastDFSClient.uploadFile(readByte, fileInfo.getExt() , null);
		fileInfo.setFilePath(filePath);
	}

	@Override
	public boolean checkChunk(Map<String, Object> params) throws Exception {
		String fileMd5 = (String)params.get("fileMd5");
		String chunk = (String) params.get("chunk");
		String chunkSize = (String) params.get("chunkSize");
		
		// 检查缓存中是否存在
		String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
		// Returns false only when the hash exists and the stored metadata holds this chunk with
		// exactly this size. For example, metadata {"3":"1048576"} with chunk "3" and size
		// "1048576" gives false, while size "524288" or a missing entry gives true, meaning the
		// chunk should be sent.
		if (RedisUtil.redisTemplate.hasKey(redisKey)) {
			// 数据库判断失败情况下的进行判断
			String filePath = RedisUtil.redisTemplate.opsForHash().get(redisKey, FILEINFO_FILEPATH).toString();
			Map<String, String> metadata = fastDFSClient.getFileMetadata(filePath);
			if (BeanUtils.isNotEmpty(metadata) && StringUtil.isNotEmpty(metadata.get(chunk))) {
				// chunkSize must be present here, since equals is called on it.
				if (chunkSize.equals(metadata.get(chunk))) {
					// 该分块已上传
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public T mergeChunks(Map<String, Object> params) throws Exception {
		String fileMd5 = (String)params.get("fileMd5");
		String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
		// The id cached by the first chunk names the record to update. The rebuilt entity takes
		// that id and a cleared fail flag, and the update result is returned; with an empty id,
		// the unsaved entity is returned as built.
		String id = RedisUtil.redisTemplate.opsForHash().get(redisKey, FILEINFO_ID).toString();
		T fileInfo = getFileInfo(params);
		if (StringUtil.isNotEmpty(id)) {
			fileInfo.setId(id);
			fileInfo.setIsFail(null);
			return fileInfoPersistenceService.update(fileInfo, params);
		}
		return fileInfo;
	}

}
