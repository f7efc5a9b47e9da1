/*
 * Exposes a GET endpoint at /file/fastdfs/health that reports whether a FastDFS tracker connection
 * can be obtained. It borrows one connection from the lazily injected pool factory and returns a
 * map whose "status" is "UP" if the borrow succeeds and "DOWN" if it throws. The connection is
 * handed back in a finally block, so the check does not keep a pooled connection.
 */
package com.lc.ibps.cloud.file.provider;

import com.lc.ibps.cloud.fastdfs.factory.ConnectionCommonsPool2Factory;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.Map;

import org.csource.fastdfs.TrackerServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Fastdfs健康CONTROLLER
 *
 */
@Api(tags = "Fastdfs健康中心", value = "Fastdfs健康中心")
@RestController
@RequestMapping("/file")
public class FastdfsHealthProvider {
	private final static Logger LOGGER = LoggerFactory.getLogger(FastdfsHealthProvider.class);

	@Autowired
	@Lazy
	private ConnectionCommonsPool2Factory connPoolFactory;

	/**
	 * Fastdfs健康检查
	 */
	@ApiOperation(value = "Fastdfs健康检查", notes = "Fastdfs健康检查")
	@RequestMapping(value = "/fastdfs/health", method = RequestMethod.GET)
	public Map<String, Object> health() {
		Map<String, Object> result = new HashMap<String, Object>();
		TrackerServer trackerServer = null;
		try {
			// Any exception from obtaining the connection counts as DOWN, and no tracker request
			// is sent beyond the borrow itself.
			trackerServer = this.connPoolFactory.getConnection();
			result.put("status", "UP");
		} catch (Exception e) {
			result.put("status", "DOWN");
			LOGGER.error("/upload/download", e);
		} finally {
			// This runs on both paths, so after a failed borrow it receives null.
			this.connPoolFactory.releaseConnection(trackerServer);
		}
		return result;
	}
}
