package com.lc.ibps.components.upload.constants;

/**
 * 文件存储方式，由配置 file.saveType 选择
 */
public enum SaveType {
	fastdfs, minio, aliyunoss
}
