/*
 * Wraps FastDFS storage operations: each public method runs through execute, which borrows a
 * pooled tracker connection, builds a StorageClient1 on it and returns the connection afterward.
 * Most replies pass through check, which turns a null reply or a nonzero status code into an
 * IOException carrying the library's error code.
 */
package com.lc.ibps.cloud.fastdfs.client;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.fastdfs.factory.ConnectionCommonsPool2Factory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.csource.common.NameValuePair;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.TrackerServer;
import org.springframework.stereotype.Component;

/**
 * FastDFS客户端：每次操作从连接池借一个tracker连接，文件以 group/path 的文件id表示
 */
@Component
public class FastDFSClient {

	@Resource
	private ConnectionCommonsPool2Factory connPoolFactory;

	/**
	 * Lets each operation be written as a lambda that may throw any checked exception.
	 */
	private interface StorageCall<R> {
		R call(StorageClient1 client) throws Exception;
	}

	private <R> R execute(StorageCall<R> call) throws Exception {
		TrackerServer trackerServer = connPoolFactory.getConnection();
		try {
			// No storage server is passed, so StorageClient1 locates one through the tracker
			// connection.
			return call.call(new StorageClient1(trackerServer, null));
		} finally {
			// Runs on success and on failure alike, so a failed call does not keep the connection
			// out of the pool.
			connPoolFactory.releaseConnection(trackerServer);
		}
	}

	private static NameValuePair[] toPairs(Map<String, String> metaList) {
		if (metaList == null) {
			// Null is passed on as null rather than as an empty array.
			return null;
		}
		return metaList.entrySet().stream().map(e -> new NameValuePair(e.getKey(), e.getValue())).toArray(NameValuePair[]::new);
	}

	private static <R> R check(R result, StorageClient1 client, String what) throws IOException {
		// Covers both reply styles: methods returning an id or bytes fail with null, and those
		// returning an int fail with any nonzero code.
		if (result == null || result instanceof Integer && (Integer) result != 0) {
			throw new IOException("FastDFS " + what + " failed, error code " + client.getErrorCode());
		}
		return result;
	}

	public String uploadFile(byte[] data, String ext) throws Exception {
		return uploadFile(data, ext, null);
	}

	public String uploadFile(byte[] data, String ext, Map<String, String> metaList) throws Exception {
		return execute(c -> check(c.upload_file1(data, ext, toPairs(metaList)), c, "upload"));
	}

	public String uploadAppenderFile(byte[] data, String ext, Map<String, String> metaList) throws Exception {
		return execute(c -> check(c.upload_appender_file1(data, ext, toPairs(metaList)), c, "upload appender"));
	}

	public void appendFile(String fileId, byte[] data) throws Exception {
		execute(c -> check(c.append_file1(fileId, data), c, "append"));
	}

	/**
	 * 元数据合并到已有的元数据中
	 */
	public void setMetadata(String fileId, Map<String, String> metaList) throws Exception {
		execute(c -> check(c.set_metadata1(fileId, toPairs(metaList), ProtoCommon.STORAGE_SET_METADATA_FLAG_MERGE), c, "set metadata"));
	}

	/**
	 * @return 元数据，文件不存在时为null
	 */
	public Map<String, String> getFileMetadata(String fileId) throws Exception {
		NameValuePair[] pairs = execute(c -> c.get_metadata1(fileId));
		if (pairs == null) {
			return null;
		}
		Map<String, String> metadata = new LinkedHashMap<>();
		for (NameValuePair pair : pairs) {
			// LinkedHashMap keeps the order the server returned; a repeated name keeps its last
			// value.
			metadata.put(pair.getName(), pair.getValue());
		}
		return metadata;
	}

	/**
	 * @return 文件信息，文件id为空或文件不存在时为null
	 */
	public FileInfo getFileInfo(String fileId) throws Exception {
		if (StringUtil.isBlank(fileId)) {
			return null;
		}
		// Not passed through check, so a null reply is returned as it is.
		return execute(c -> c.query_file_info1(fileId));
	}

	public byte[] downloadFile(String fileId) throws Exception {
		return execute(c -> check(c.download_file1(fileId), c, "download"));
	}

	/**
	 * 文件已不存在时不报错
	 */
	public void deleteFile(String fileId) throws Exception {
		execute(c -> {
			int result = c.delete_file1(fileId);
			// Example: deleting an already removed file yields ERR_NO_ENOENT, which is mapped to 0
			// so check passes; any other nonzero code still throws.
			return check(result == ProtoCommon.ERR_NO_ENOENT ? 0 : result, c, "delete");
		});
	}
}
