package com.lc.ibps.base.core.util;

/**
 * 压缩工具
 */
public class ZipUtil {

	/**
	 * 把目录压缩为同级的“目录名.zip”
	 *
	 * @param path   目录
	 * @param delete 压缩后是否删除源目录
	 */
	public static void zip(String path, boolean delete) {
		cn.hutool.core.util.ZipUtil.zip(path, path + ".zip");
		if (delete) {
			cn.hutool.core.io.FileUtil.del(path);
		}
	}
}
