/*
 * Checks an upload's extension, taken from its file name, against configured lists read fresh on
 * each call; a rejected name raises BaseException with the attachment error code.
 */
package com.lc.ibps.base.framework.file.utils;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.FileUtil;

import java.io.InputStream;
import java.util.Arrays;

/**
 * 上传文件校验：黑名单中的扩展名不允许，开启白名单时只允许白名单中的扩展名。
 * 名单为逗号分隔的扩展名，见配置 com.lc.ibps.upload.check.white.exts、com.lc.ibps.upload.check.blank.exts。
 */
public class FileCheckUtil {

	public static void check(String fileName, InputStream stream, boolean whiteEnabled, boolean blackEnabled) {
		// Lowercased so that "Report.PDF" matches a listed "pdf".
		String ext = FileUtil.getFileExt(fileName).toLowerCase();
		// Either test alone rejects: a blacklisted extension fails even when the whitelist also
		// lists it.
		if (blackEnabled && listed("com.lc.ibps.upload.check.blank.exts", ext)
				|| whiteEnabled && !listed("com.lc.ibps.upload.check.white.exts", ext)) {
			throw new BaseException(StateEnum.ERROR_ATTACHMENT.getCode(), "不允许上传该类型的文件：" + fileName);
		}
	}

	private static boolean listed(String key, String ext) {
		// The split drops spaces around commas, so "EXE, bat" becomes ["exe", "bat"], and matching
		// is exact, not by substring.
		return Arrays.asList(AppUtil.getProperty(key, "").toLowerCase().split("\\s*,\\s*")).contains(ext);
	}
}
