/*
 * Builds Aliyun OSS clients from application properties and wraps the object calls used for file
 * storage: upload, download, stat and remove. Each object operation first resolves the bucket,
 * where a blank name falls back to the configured default, and creates it if absent, so the first
 * call against a new bucket also creates it. Objects are keyed by fileId, and the original file
 * name is kept only as user metadata. download checks existence through stat before fetching, so a
 * missing key surfaces as a BaseException from stat.
 */
package com.lc.ibps.cloud.file.util;

import cn.hutool.core.io.FileUtil;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.common.comm.Protocol;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;
import com.aventrix.jnanoid.jnanoid.NanoIdUtils;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.components.upload.constants.SaveType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * 阿里云OSS帮助类
 */
public class AliyunOssUtil {

    /**
     * Uses only the endpoint and credential properties with the SDK's default client settings, and
     * skips the saveType check that create() applies.
     */
    public static OSS createSample() {
        String endpoint = EnvUtil.getProperty("aliyun.oss.endpoint", "https://oss-cn-hangzhou.aliyuncs.com");
        String accessKeyId = EnvUtil.getProperty("aliyun.oss.access-key-id", "");
        String accessKeySecret = EnvUtil.getProperty("aliyun.oss.access-key-secret", "");
        return create(endpoint, accessKeyId, accessKeySecret);
    }

    private static OSS create(String endpoint, String accessKeyId, String accessKeySecret) {
        return new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
    }

    /**
     * 创建OSS客户端
     *
     * @return OSS
     */
    public static OSS create() {
        // Returns null unless file.saveType equals the aliyunoss constant name, so callers must
        // handle a null client when another storage type is configured.
        String saveType = EnvUtil.getProperty("file.saveType", "");
        if (!SaveType.aliyunoss.name().equals(saveType)) {
            return null;
        }
        String endpoint = EnvUtil.getProperty("aliyun.oss.endpoint", "https://oss-cn-hangzhou.aliyuncs.com");
        String accessKeyId = EnvUtil.getProperty("aliyun.oss.access-key-id", "");
        String accessKeySecret = EnvUtil.getProperty("aliyun.oss.access-key-secret", "");

        // 创建 ClientBuilderConfiguration 配置对象
        ClientBuilderConfiguration conf = new ClientBuilderConfiguration();

        // 设置OSSClient允许打开的最大HTTP连接数，默认为 1024 个。
        int maxConnections = EnvUtil.getProperty("aliyun.oss.max-connections", Integer.class, 1024);
        conf.setMaxConnections(maxConnections);

        // 设置Socket层传输数据的超时时间，默认为 10000毫秒。
        int socketTimeout = EnvUtil.getProperty("aliyun.oss.socket-timeout-ms", Integer.class, 10000);
        conf.setSocketTimeout(socketTimeout);

        // 设置建立连接的超时时间，默认为 10000毫秒。
        int connectionTimeout = EnvUtil.getProperty("aliyun.oss.connection-timeout-ms", Integer.class, 10000);
        conf.setConnectionTimeout(connectionTimeout);

        // 设置从连接池中获取连接的超时时间（单位：毫秒），默认为 1000毫秒。
        int connectionRequestTimeout = EnvUtil.getProperty("aliyun.oss.connection-request-timeout-ms", Integer.class, 1000);
        conf.setConnectionRequestTimeout(connectionRequestTimeout);

        // 设置连接空闲超时时间。超时则关闭连接，默认为 10000毫秒。
        int idleConnectionTime = EnvUtil.getProperty("aliyun.oss.idle-connection-time-ms", Integer.class, 10000);
        conf.setIdleConnectionTime(idleConnectionTime);

        // 设置失败请求重试次数，默认为 3 次。
        int maxErrorRetry = EnvUtil.getProperty("aliyun.oss.max-error-retry", Integer.class, 3);
        conf.setMaxErrorRetry(maxErrorRetry);

        // 设置连接OSS所使用的协议（HTTP/HTTPS），默认为HTTP。
        String protocol = EnvUtil.getProperty("aliyun.oss.protocol", "https");
        // With the property's default "https" the client uses HTTPS; any other value, such as
        // "http", leaves the configuration's own protocol setting untouched.
        if (Protocol.HTTPS.name().equalsIgnoreCase(protocol)) {
            conf.setProtocol(Protocol.HTTPS);
        }

        // Certificate verification is switched on whatever protocol was chosen above.
        conf.setVerifySSLEnable(true);

        return new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret, conf);
    }

    /**
     * 销毁OSS实例
     *
     * @param ossClient OSS
     */
    public static void shutdown(OSS ossClient) {
        // 关闭OSSClient。
        ossClient.shutdown();
    }

    /**
     * 获取文件在Redis中过期时间，单位秒。
     *
     * @return 文件在Redis中过期时间，单位秒
     */
    public static long getExpireTimeSeconds() {
        // Default 600 seconds, i.e. 10 * 60; the OSS service reads its TTL from
        // MinioClient7Util instead.
        return EnvUtil.getProperty("aliyun.oss.expire-time-seconds", Long.class, 10 * 60L);
    }

    protected static ObjectMetadata createUserMetadata(String fileName) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.addUserMetadata("filename", fileName);
        return metadata;
    }

    /**
     * 获取Bucket名称。
     *
     * @param bucket Bucket名称，可以为null，或者为空串。
     *               如果Bucket名称为null或者为空串，则返回配置文件配置的Bucket名称"aliyun.oss.bucket"。
     * @return Bucket名称
     */
    public static String bucket(String bucket) {
        // Example: bucket(null) returns the aliyun.oss.bucket property, or "ibps" when it is
        // unset, while bucket("docs") returns "docs".
        return StringUtil.isBlank(bucket) ? EnvUtil.getProperty("aliyun.oss.bucket", "ibps") : bucket;
    }

    /**
     * Returns the resolved name so callers go on to use the same bucket they just ensured; upload,
     * remove and stat all start here.
     */
    public static String makeBucketIfAbsent(OSS ossClient, String bucket) {
        bucket = bucket(bucket);
        boolean isExist = ossClient.doesBucketExist(bucket);
        if (!isExist) {
            ossClient.createBucket(bucket);
        }
        return bucket;
    }

    /**
     * 流上传到OSS
     *
     * @param ossClient
     * @param bucket
     * @param fileId
     * @param filename
     * @param stream
     * @return 文件哈希值 （类似MD5）
     */
    public static String upload(OSS ossClient, String bucket, String fileId, String filename, InputStream stream) {
        bucket = makeBucketIfAbsent(ossClient, bucket);
        // The object key is fileId and the file name goes into user metadata under "filename"; the
        // returned ETag is the only identifier handed back.
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, fileId, stream, createUserMetadata(filename));
        PutObjectResult putObjectResult = ossClient.putObject(putObjectRequest);
        return putObjectResult.getETag();
    }

    /**
     * 上传字节数组到OSS
     *
     * @param ossClient
     * @param bucket
     * @param fileId
     * @param filename
     * @param data
     * @return 文件哈希值 （类似MD5）
     */
    public static String uploadByBytes(OSS ossClient, String bucket, String fileId, String filename, byte[] data) {
        // Wraps the array in a stream and delegates, so bucket handling and the returned ETag
        // match upload.
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        return upload(ossClient, bucket, fileId, filename, stream);
    }

    public static InputStream download(OSS ossClient, String bucket, String fileId, String filename, String etag) {
        // stat resolves the bucket and throws the REQUEST_407 BaseException when the key is
        // absent, so getObject runs only for an existing object; fileId goes into stat's filename
        // parameter as the object key.
        bucket = stat(ossClient, bucket, fileId, etag);
        // 获取OSS对象。
        OSSObject ossObject = ossClient.getObject(bucket, fileId);
        // The caller owns this stream and must close it.
        return ossObject.getObjectContent();
    }

    public static byte[] downloadToBytes(OSS ossClient, String bucket, String fileId, String filename, String etag) throws IOException {
        // Reads the object fully into memory; try-with-resources closes the OSS stream afterwards,
        // even when reading fails.
        try (InputStream stream = download(ossClient, bucket, fileId, filename, etag)) {
            return IOUtils.toByteArray(stream);
        }
    }

    public static void remove(OSS ossClient, String bucket, String fileId, String etag) {
        // Does nothing when the key is absent, though the bucket may still be created by
        // makeBucketIfAbsent.
        bucket = makeBucketIfAbsent(ossClient, bucket);
        boolean isExist = ossClient.doesObjectExist(bucket, fileId);
        if (isExist) {
            ossClient.deleteObject(bucket, fileId);
        }
    }

    public static String stat(OSS ossClient, String bucket, String filename, String etag) {
        bucket = makeBucketIfAbsent(ossClient, bucket);
        // Only existence is checked; the resolved bucket name is returned so download can reuse
        // it.
        boolean isExist = ossClient.doesObjectExist(bucket, filename);
        if (!isExist) {
            throw new BaseException(StateEnum.REQUEST_407.getCode(), StateEnum.REQUEST_407.getText());
        }
        return bucket;
    }

    /**
     * Round-trips one local file through upload, download and remove with a fixed bucket and key,
     * printing each step; any exception is printed and not rethrown. The download target name
     * carries a random NanoId, so repeated runs write separate files.
     */
    private static void test(OSS ossClient) {
        try {
            String bucket = "ibps";
            String filename = "log.txt";
            String file = "I:\\log.txt";
            String downloadFile = "I:\\log." + NanoIdUtils.randomNanoId() + ".txt";
            String fileId = "1";

            BufferedInputStream stream = FileUtil.getInputStream(file);
            System.out.println("开始上传文件");
            String etag = upload(ossClient, bucket, fileId, filename, stream);
            System.out.println("完成上传文件");

            System.out.println("开始下载文件");
            InputStream dataStream = download(ossClient, bucket, fileId, filename, etag);
            FileUtil.writeFromStream(dataStream, downloadFile);
            System.out.println("完成下载文件");

            System.out.println("开始删除文件");
            remove(ossClient, bucket, fileId, etag);
            System.out.println("完成删除文件");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        // Calls the private three-argument create, so it bypasses both the saveType check and the
        // tuned configuration before running test.
        OSS ossClient = create("oss-cn-shenzhen.aliyuncs.com", "", "");
        test(ossClient);
    }
}
