/*
 * Thin static wrappers over Hutool file helpers that take path strings: reading, writing,
 * existence checks, deletion, parent-directory creation and extension lookup.
 */
package com.lc.ibps.base.core.util;

/**
 * 文件工具
 */
public class FileUtil {

	public static byte[] readByte(String path) {
		return cn.hutool.core.io.FileUtil.readBytes(path);
	}

	public static void writeByte(String path, byte[] data) {
		// Hutool takes the data before the path, the reverse of this method's parameter order.
		cn.hutool.core.io.FileUtil.writeBytes(data, path);
	}

	/**
	 * 创建文件所在的目录
	 */
	public static void createFolderFile(String path) {
		cn.hutool.core.io.FileUtil.mkParentDirs(path);
	}

	public static boolean isExistFile(String path) {
		return cn.hutool.core.io.FileUtil.exist(path);
	}

	public static boolean deleteFile(String path) {
		return cn.hutool.core.io.FileUtil.del(path);
	}

	/**
	 * 扩展名，不含点
	 */
	public static String getFileExt(String fileName) {
		// Case is kept, so "Report.PDF" gives "PDF".
		return cn.hutool.core.io.FileUtil.extName(fileName);
	}
}
