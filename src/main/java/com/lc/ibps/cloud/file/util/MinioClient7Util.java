/*
 * Static helpers for a MinIO 7 client: each upload, download, stat or remove first resolves the
 * bucket name, falling back to configuration when blank, and creates the bucket if it is missing.
 * Objects are keyed by file id and carry the URL-encoded file name as metadata, and a missing
 * object surfaces as BaseException with REQUEST_407.
 */
package com.lc.ibps.cloud.file.util;

import cn.hutool.core.util.URLUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.components.upload.constants.SaveType;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.StatObjectArgs;
import io.minio.errors.ErrorResponseException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * MinIO帮助类（minio 7.x），对象名为文件id
 */
public class MinioClient7Util {
	/**
	 * 10 MiB, which is 10485760 bytes: the part size MinIO needs when a stream's length is
	 * unknown.
	 */
	private static final long PART_SIZE = 10 * 1024 * 1024L;

	/**
	 * 创建MinIO客户端，file.saveType 不是 minio 时为null
	 */
	public static MinioClient createMinioClient() {
		String saveType = EnvUtil.getProperty("file.saveType", "");
		// Other save types need no MinIO client, so callers get null and must check for it.
		if (!SaveType.minio.name().equals(saveType)) {
			return null;
		}
		return MinioClient.builder().endpoint(EnvUtil.getProperty("minio.endpoint", "http://127.0.0.1:9000"))
				.credentials(EnvUtil.getProperty("minio.access-key", ""), EnvUtil.getProperty("minio.secret-key", "")).build();
	}

	/**
	 * 获取文件在Redis中过期时间，单位秒。
	 */
	public static long getExpireTimeSeconds() {
		// Defaults to 600 seconds when minio.expire-time-seconds is unset.
		return EnvUtil.getProperty("minio.expire-time-seconds", Long.class, 10 * 60L);
	}

	/**
	 * 文件名作元数据，MinIO只收ASCII的元数据值，故URL编码
	 */
	protected static Map<String, String> createUserMetadata(String fileName) {
		// A null name is stored as empty, and non-ASCII characters become percent-encoded UTF-8
		// bytes.
		return Collections.singletonMap("filename", URLUtil.encodeAll(StringUtil.nullToEmpty(fileName)));
	}

	/**
	 * 为空时取配置 minio.bucket
	 */
	public static String bucket(String bucket) {
		return StringUtil.isBlank(bucket) ? EnvUtil.getProperty("minio.bucket", "ibps") : bucket;
	}

	public static String makeBucketIfAbsent(MinioClient minioClient, String bucket) throws Exception {
		bucket = bucket(bucket);
		// Checks, then creates; the resolved name is returned so callers address the same bucket.
		if (!minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucket).build())) {
			minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
		}
		return bucket;
	}

	/**
	 * @return ETag
	 */
	public static String upload(MinioClient minioClient, String bucket, String fileId, String filename, InputStream stream) throws Exception {
		bucket = makeBucketIfAbsent(minioClient, bucket);
		// Size -1 marks the length as unknown, so the client uploads in parts of PART_SIZE until
		// the stream ends.
		PutObjectArgs args = PutObjectArgs.builder().bucket(bucket).object(fileId).stream(stream, -1, PART_SIZE)
				.userMetadata(createUserMetadata(filename)).build();
		return minioClient.putObject(args).etag();
	}

	public static String uploadByBytes(MinioClient minioClient, String bucket, String fileId, String filename, byte[] data) throws Exception {
		return upload(minioClient, bucket, fileId, filename, new ByteArrayInputStream(data));
	}

	/**
	 * @throws BaseException REQUEST_407 对象不存在时
	 */
	public static InputStream download(MinioClient minioClient, String bucket, String fileId, String filename, String etag) throws Exception {
		// Stats first so a missing object raises REQUEST_407 before any download starts.
		bucket = stat(minioClient, bucket, fileId, etag);
		return minioClient.getObject(GetObjectArgs.builder().bucket(bucket).object(fileId).build());
	}

	public static byte[] downloadToBytes(MinioClient minioClient, String bucket, String fileId, String filename, String etag) throws Exception {
		// try-with-resources closes the object stream even when reading fails.
		try (InputStream stream = download(minioClient, bucket, fileId, filename, etag)) {
			return IOUtils.toByteArray(stream);
		}
	}

	public static void remove(MinioClient minioClient, String bucket, String fileId, String etag) throws Exception {
		// Resolves the bucket the same way upload does, so a blank name removes the object from
		// the configured default bucket.
		bucket = makeBucketIfAbsent(minioClient, bucket);
		minioClient.removeObject(RemoveObjectArgs.builder().bucket(bucket).object(fileId).build());
	}

	/**
	 * @return Bucket名称
	 * @throws BaseException REQUEST_407 对象不存在时
	 */
	public static String stat(MinioClient minioClient, String bucket, String fileId, String etag) throws Exception {
		bucket = makeBucketIfAbsent(minioClient, bucket);
		try {
			minioClient.statObject(StatObjectArgs.builder().bucket(bucket).object(fileId).build());
		} catch (ErrorResponseException e) {
			throw new BaseException(StateEnum.REQUEST_407.getCode(), StateEnum.REQUEST_407.getText());
		}
		return bucket;
	}
}
