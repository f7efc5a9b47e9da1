/*
 * Handles one UEditor request at a time. exec reads the editor config, answers the config action
 * with it unchanged, and for the two upload actions reads the multipart field named in that
 * config. It passes the stream to the upload service chosen for this call, then reports state, url
 * and names as JSON.
 */
package com.lc.ibps.components.upload.baidu.ueditor;

import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.components.upload.UploadStrategySelector;
import com.lc.ibps.components.upload.service.IUploadService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * UEditor后端：按参数action分派。config 返回 ueditor/config.json；uploadimage、uploadfile 经 file.saveType 选定的存储保存文件及记录，
 * 返回的url由 /download/getFile 提供；其它action返回失败状态。
 */
public class ActionEnter {
	private static final String SUCCESS = "SUCCESS";
	/**
	 * Maps each upload action to the config key that names its multipart field.
	 */
	private static final Map<String, String> FIELD_NAME_KEYS = Map.of("uploadimage", "imageFieldName", "uploadfile", "fileFieldName");

	private final HttpServletRequest request;

	/**
	 * @param rootPath 应用根目录；文件经存储服务保存，不写入此目录
	 */
	public ActionEnter(HttpServletRequest request, String rootPath) {
		this.request = request;
	}

	public String exec() {
		// Read on every call and outside the try, so a read failure propagates instead of becoming
		// a state string.
		String config = ResourceUtil.readStr("ueditor/config.json", StandardCharsets.UTF_8);
		String action = request.getParameter("action");
		if ("config".equals(action)) {
			return config;
		}
		// LinkedHashMap keeps the JSON keys in insertion order: state, url, title, original.
		Map<String, Object> result = new LinkedHashMap<>();
		if (!FIELD_NAME_KEYS.containsKey(action)) {
			result.put("state", "无效的Action");
			return JSONUtil.toJsonStr(result);
		}
		try {
			JSONObject settings = JSONUtil.parseObj(config);
			// For example, uploadimage reads the field named by imageFieldName in the config.
			// getPart fails on a non-multipart request, and that failure is caught below.
			Part part = request.getPart(settings.getStr(FIELD_NAME_KEYS.get(action)));
			if (part == null) {
				result.put("state", "未找到上传数据");
				return JSONUtil.toJsonStr(result);
			}
			FileInfo fileInfo = upload(part);
			result.put("state", SUCCESS);
			result.put("url", "/download/getFile?attachmentId=" + fileInfo.getId());
			result.put("title", part.getSubmittedFileName());
			result.put("original", part.getSubmittedFileName());
		} catch (Exception e) {
			// String.valueOf turns a null message into "null", so state is never missing.
			result.put("state", String.valueOf(e.getMessage()));
		}
		return JSONUtil.toJsonStr(result);
	}

	private FileInfo upload(Part part) throws Exception {
		// The service is looked up per upload, so it follows the current file.saveType.
		IUploadService<FileInfo> uploadService = AppUtil.getBean(UploadStrategySelector.class).getIUploadService();
		Map<String, Object> params = new HashMap<>();
		params.put("originalFilename", part.getSubmittedFileName());
		// fileSize is the key that IFileInfoPersistenceService.save reads as the size.
		params.put("fileSize", part.getSize());
		// try-with-resources closes the part's stream even when the upload throws.
		try (InputStream stream = part.getInputStream()) {
			return uploadService.uploadFile(stream, params);
		}
	}
}
