/*
 * Forwards SLF4J-style format strings and arguments to the given logger at debug or info level.
 */
package com.lc.ibps.base.core.util;

import org.slf4j.Logger;

/**
 * 日志工具
 */
public class LogUtil {

	public static void debug(Logger logger, String format, Object... args) {
		logger.debug(format, args);
	}

	public static void info(Logger logger, String format, Object... args) {
		logger.info(format, args);
	}
}
