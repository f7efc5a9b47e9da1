/*
 * Helpers that fill a record from upload parameters and build file names and paths.
 */
package com.lc.ibps.components.upload.util;

import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.io.File;
import java.util.Map;

import cn.hutool.core.io.FileUtil;

/**
 * 上传工具
 */
public class UploadUtil {

	/**
	 * 由上传参数填文件信息：originalFilename 的主名及扩展名，fileMd5
	 */
	public static <T extends FileInfo> T getFileInfo(T fileInfo, Map<String, Object> params) {
		// For example, "report.final.pdf" gives file name "report.final" and ext "pdf".
		String originalFilename = MapUtil.getString(params, "originalFilename");
		if (StringUtil.isNotEmpty(originalFilename)) {
			fileInfo.setFileName(FileUtil.mainName(originalFilename));
			fileInfo.setExt(FileUtil.extName(originalFilename));
		}
		String fileMd5 = MapUtil.getString(params, "fileMd5");
		// Skipped when empty, so an md5 already on the record is kept.
		if (StringUtil.isNotEmpty(fileMd5)) {
			fileInfo.setMd5(fileMd5);
		}
		return fileInfo;
	}

	/**
	 * 文件名加扩展名
	 */
	public static String getFileName(String fileName, String ext) {
		// "a" and "pdf" give "a.pdf"; an empty ext gives "a" without a dot.
		return StringUtil.isEmpty(ext) ? fileName : StringUtil.build(fileName, ".", ext);
	}

	public static String mergeAbsolutePath(String path, String child) {
		// A relative path resolves against the process's working directory.
		return new File(path, child).getAbsolutePath();
	}
}
