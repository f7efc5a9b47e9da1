/*
 * Binds FastDFS settings from configuration with defaults: tracker addresses, timeouts in seconds
 * and a Redis expiry for chunked upload state.
 */
package com.lc.ibps.cloud.fastdfs.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * FastDFS配置
 */
@Component
public class FastDFSConfig {

	/**
	 * tracker地址，逗号分隔的 host:port
	 */
	@Value("${fastdfs.tracker-servers:127.0.0.1:22122}")
	private String trackerServers;

	/**
	 * Whole seconds; the connection pool multiplies this by 1000, so the default 5 becomes 5000
	 * ms.
	 */
	@Value("${fastdfs.connect-timeout-seconds:5}")
	private int connectTimeout;

	@Value("${fastdfs.network-timeout-seconds:30}")
	private int networkTimeout;

	/**
	 * 分块上传信息在Redis中的过期时间，单位秒
	 */
	@Value("${fastdfs.expire-time-seconds:600}")
	private long expireTime;

	public String getTrackerServers() {
		return trackerServers;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getNetworkTimeout() {
		return networkTimeout;
	}

	public long getExpireTime() {
		return expireTime;
	}
}
