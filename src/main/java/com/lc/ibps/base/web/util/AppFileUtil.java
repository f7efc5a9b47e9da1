/*
 * Holds the application and attachment root directories in static fields, made absolute against
 * the working directory when Spring injects them.
 */
package com.lc.ibps.base.web.util;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 应用目录：file.base-path 为应用根目录（默认 src/main/webapp），file.attach-path 为附件根目录。
 */
@Component
public class AppFileUtil {
	public static String ATTACH_PATH;
	private static String basePath;

	@Value("${file.base-path:src/main/webapp}")
	public void setBasePath(String path) {
		basePath = new File(path).getAbsolutePath();
	}

	/**
	 * The nested default follows file.base-path, so setting only a base path of "/data/app" puts
	 * attachments in "/data/app/attachment".
	 */
	@Value("${file.attach-path:${file.base-path:src/main/webapp}/attachment}")
	public void setAttachPath(String path) {
		ATTACH_PATH = new File(path).getAbsolutePath();
	}

	public static String getBasePath() {
		return basePath;
	}

	public static String getRealPath(String path) {
		// Example: base "/data/app" and path "img/a.png" give "/data/app/img/a.png".
		return new File(basePath, path).getPath();
	}
}
