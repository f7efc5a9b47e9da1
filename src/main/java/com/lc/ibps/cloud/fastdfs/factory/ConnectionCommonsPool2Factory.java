/*
 * Pools tracker connections with Commons Pool 2: init sets the FastDFS client globals and builds
 * the pool, create opens connections through the tracker group, validateObject probes them on each
 * borrow, and destroyObject closes those that fail.
 */
package com.lc.ibps.cloud.fastdfs.factory;

import com.lc.ibps.cloud.fastdfs.config.FastDFSConfig;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerGroup;
import org.csource.fastdfs.TrackerServer;
import org.springframework.stereotype.Component;

/**
 * tracker连接池，借出前以active test检查连接
 */
@Component
public class ConnectionCommonsPool2Factory extends BasePooledObjectFactory<TrackerServer> {

	@Resource
	private FastDFSConfig fastDFSConfig;

	private TrackerGroup trackerGroup;
	private GenericObjectPool<TrackerServer> pool;

	@PostConstruct
	public void init() throws Exception {
		// Must run first: it loads the tracker list that getG_tracker_group returns on the next
		// line.
		ClientGlobal.initByTrackers(fastDFSConfig.getTrackerServers());
		trackerGroup = ClientGlobal.getG_tracker_group();
		// Config values are in seconds and the library takes milliseconds: 30 becomes 30000.
		ClientGlobal.setG_connect_timeout(fastDFSConfig.getConnectTimeout() * 1000);
		ClientGlobal.setG_network_timeout(fastDFSConfig.getNetworkTimeout() * 1000);
		// Built last, so that create, which the pool calls, already sees trackerGroup.
		pool = new GenericObjectPool<>(this);
		// A connection that died while idle fails the active test on borrow and is destroyed, and
		// the borrow continues with another one.
		pool.setTestOnBorrow(true);
	}

	@PreDestroy
	public void close() {
		pool.close();
	}

	/**
	 * @throws Exception tracker连接不上时
	 */
	public TrackerServer getConnection() throws Exception {
		return pool.borrowObject();
	}

	public void releaseConnection(TrackerServer trackerServer) {
		if (trackerServer != null) {
			pool.returnObject(trackerServer);
		}
	}

	@Override
	public TrackerServer create() throws Exception {
		TrackerServer trackerServer = new TrackerClient(trackerGroup).getConnection();
		if (trackerServer == null) {
			// A null connection means no tracker answered; throwing makes borrowObject fail
			// instead of pooling null.
			throw new IOException("FastDFS tracker unreachable: " + fastDFSConfig.getTrackerServers());
		}
		return trackerServer;
	}

	@Override
	public PooledObject<TrackerServer> wrap(TrackerServer trackerServer) {
		return new DefaultPooledObject<>(trackerServer);
	}

	@Override
	public boolean validateObject(PooledObject<TrackerServer> p) {
		try {
			return ProtoCommon.activeTest(p.getObject().getSocket());
		} catch (IOException e) {
			// An I/O error during the probe counts as a dead connection.
			return false;
		}
	}

	@Override
	public void destroyObject(PooledObject<TrackerServer> p) throws Exception {
		p.getObject().close();
	}
}
