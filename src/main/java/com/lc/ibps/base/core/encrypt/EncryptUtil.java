/*
 * Hashes bytes to MD5, returned as a 32-character lowercase hex string by Hutool.
 */
package com.lc.ibps.base.core.encrypt;

import cn.hutool.crypto.digest.DigestUtil;

/**
 * 加密工具
 */
public class EncryptUtil {

	public static String encryptMd5(byte[] data) {
		return DigestUtil.md5Hex(data);
	}
}
