/*
 * Starts a named thread pool that runs one task repeatedly at a fixed rate.
 */
package com.lc.ibps.cloud.utils;

import cn.hutool.core.thread.NamedThreadFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * 定时任务工具
 */
public class ScheduledUtil {

	/**
	 * 创建线程池，延迟delay后每隔period执行一次
	 */
	public static ScheduledThreadPoolExecutor createAndRunningScheduledThreadPoolExecutor(int size, String name, long delay, long period, TimeUnit unit, Function<Void, Void> execution) {
		// The second argument makes the pool threads daemons, so they do not keep the JVM alive.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(size, new NamedThreadFactory(name + "-", true));
		// The task receives null. If it throws, later runs are suppressed. The caller must shut
		// down the returned executor to stop it.
		executor.scheduleAtFixedRate(() -> execution.apply(null), delay, period, unit);
		return executor;
	}
}
