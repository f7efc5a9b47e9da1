/*
 * Serves single-shot uploads, MD5 existence checks, chunk checks and a final save-or-merge step.
 * Each delegates to the shared upload service and wraps the outcome in an APIResult, whose error
 * is set from ERROR_ATTACHMENT when an exception is caught. Parameters are built into a map from
 * an UploadFileVo and from raw request parameters, both adding the current user's id, account and
 * full name and then merging parsed paramJson. Uploads optionally validate the name and content
 * first with property-controlled checks, reading the multipart stream once for checking and again
 * for storing.
 */
package com.lc.ibps.cloud.file.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.file.utils.FileCheckUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.util.RequestUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.file.server.api.IUploadMgrService;
import com.lc.ibps.file.server.api.IUploadService;
import com.lc.ibps.file.server.model.UploadFileVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 *
 * 上传服务处理站
 *
 */
@Api(tags = "文件上传", value = "文件上传")
@Service
public class UploadProvider extends GenericUploadProvider implements IUploadService, IUploadMgrService {

	/**
	 * 上传文件
	 * 
	 * @param file
	 * @return
	 */
	@ApiOperation(value = "文件上传", notes = "根据上传参数上传文件，请在网关地址后添加“/zuul”否则中文文件会出现乱码；\r\n" + 
			"request可选（暂时这样吧）参数1，uploadFileVo：{\r\n" + 
			"  \"chunk\": \"string\",\r\n" + 
			"  \"chunkSize\": 0,\r\n" + 
			"  \"fileMd5\": \"string\",\r\n" + 
			"  \"isChunk\": true,\r\n" + 
			"  \"paramJson\": \"string\",\r\n" + 
			"  \"uploadType\": \"string\"\r\n" + 
			"}\r\n" + 
			"request可选（暂时这样吧）参数uploadType：string\r\n" + 
			"request可选（暂时这样吧）参数paramJson：json string\r\n" + 
			"request可选（暂时这样吧）参数fileMd5：string\r\n" + 
			"request可选（暂时这样吧）参数chunkSize：long\r\n" + 
			"request可选（暂时这样吧）参数chunk：string\r\n" + 
			"request可选（暂时这样吧）参数isChunk：boolean\r\n" + 
			"",
			extensions = {
					@Extension(properties = {
							@ExtensionProperty(name = "submitCtrl", value = "Y")
					})
			}
	)
	@Signature
	@SuppressWarnings("deprecation")
	public APIResult<AttachmentPo> uploadFile(
			@ApiParam(name = "file", value = "需上传文件", required = true) @RequestPart(name = "file", required = true) MultipartFile file) {

		APIResult<AttachmentPo> result = new APIResult<>();

		// uploadFileVo is an optional JSON form field. Any value that is not a JSON object leaves
		// the Vo null, and the Vo-based getUploadParams then returns an empty map, so only request
		// parameters apply.
		String uploadFileVoStr = getRequest().getParameter("uploadFileVo");
		UploadFileVo uploadFileVo = null;

		if (JacksonUtil.isJsonObject(uploadFileVoStr)) {
			uploadFileVo = JacksonUtil.getDTO(uploadFileVoStr, UploadFileVo.class);
		}

		// These calls sit outside upload's try block, so an invalid paramJson throws
		// IllegalArgumentException to the caller instead of producing an error result.
		Map<String, Object> paramsVo = getUploadParams(uploadFileVo);

		//从request中获取其它参数
		Map<String, Object> paramsRequest = getUploadParams(getRequest());
		// Vo entries win and request values fill the gaps. HashMap.putIfAbsent also replaces keys
		// mapped to null. Example: Vo uploadType "image" against the request default "file" stays
		// "image", but a null Vo fileMd5 with request fileMd5 "abc" becomes "abc".
		paramsRequest.forEach(paramsVo::putIfAbsent);

		// upload takes originalFilename and fileSize from the multipart file itself, overriding
		// anything merged above.
		return upload(file, result, paramsVo);
	}

	/**
	 * 上传文件
	 * 
	 * @param file
	 * @param uploadFileVo
	 * @return
	 */
	@ApiOperation(value = "文件上传", notes = "根据上传参数上传文件",
			extensions = {
					@Extension(properties = {
							@ExtensionProperty(name = "submitCtrl", value = "Y")
					})
			}
	)
	@Signature
	@SuppressWarnings("deprecation")
	public APIResult<AttachmentPo> uploadFile(
			@ApiParam(name = "file", value = "需上传文件", required = true) @RequestPart(name = "file", required = true) MultipartFile file,
			@RequestParam(name = "uploadFileVo") UploadFileVo uploadFileVo) {
		APIResult<AttachmentPo> result = new APIResult<>();
		try {
			//先校验文件名
			if(AppUtil.getProperty("com.lc.ibps.upload.check.enabled", Boolean.class, true)) {
				boolean isCheckWhiteEnabled = AppUtil.getProperty("com.lc.ibps.upload.check.white.enabled", Boolean.class, false);
				boolean isCheckBlackEnabled = AppUtil.getProperty("com.lc.ibps.upload.check.blank.enabled", Boolean.class, true);
				// try-with-resources closes the checking stream, and the upload below opens its
				// own stream from the same file.
				try (InputStream stream = file.getInputStream()) {
					FileCheckUtil.check(file.getOriginalFilename(), stream, isCheckWhiteEnabled, isCheckBlackEnabled);
				}
			}
			// Here the Vo is required rather than parsed from a form field, and params are built
			// inside the try, so paramJson errors become an error result.
			Map<String, Object> paramsVo = getUploadParams(uploadFileVo);

			//从request中获取其它参数
			Map<String, Object> paramsRequest = getUploadParams(getRequest());
			paramsRequest.forEach(paramsVo::putIfAbsent);
			// Name and size come from the Vo rather than the multipart file. They are put after
			// merging, so they replace values from paramJson or the request.
			paramsVo.put("originalFilename", uploadFileVo.getFileName());
			paramsVo.put("fileSize", uploadFileVo.getFileSize());

			AttachmentPo fileInfo;
			try (InputStream stream = file.getInputStream()) {
				fileInfo = getUploadService().uploadFile(stream, paramsVo);
			}

			if (fileInfo != null) {
				// Clearing fileBytes keeps file content out of the response, which carries only
				// metadata.
				fileInfo.setFileBytes(null);
				result.setData(fileInfo);
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_ATTACHMENT.getCode(), StateEnum.ERROR_ATTACHMENT.getText(), e);
		}
		return result;
	}

	/**
	 * 公共上传方法
	 * 
	 * @param file
	 * @param result
	 * @param params
	 * @return
	 */
	private APIResult<AttachmentPo> upload(MultipartFile file, APIResult<AttachmentPo> result, Map<String, Object> params) {
		AttachmentPo fileInfo = null;
		try {
			//先校验文件名
			if(AppUtil.getProperty("com.lc.ibps.upload.check.enabled", Boolean.class, true)) {
				boolean isCheckWhiteEnabled = AppUtil.getProperty("com.lc.ibps.upload.check.white.enabled", Boolean.class, false);
				boolean isCheckBlackEnabled = AppUtil.getProperty("com.lc.ibps.upload.check.blank.enabled", Boolean.class, true);
				try (InputStream stream = file.getInputStream()) {
					// The check sees the raw original filename, before the fallback name below is
					// applied.
					FileCheckUtil.check(file.getOriginalFilename(), stream, isCheckWhiteEnabled, isCheckBlackEnabled);
				}
			}
			String fileName = file.getOriginalFilename();
			// An empty name, or the literal "[object Object]" that a JavaScript object becomes
			// when sent as text, is replaced with "file_" followed by a generated unique id.
			if (BeanUtils.isEmpty(fileName) || "[object Object]".equals(fileName)) {
				fileName = StringUtil.build("file_", UniqueIdUtil.getId());
			}


			// These put calls overwrite any originalFilename or fileSize that came from paramJson
			// or request parameters.
			params.put("originalFilename", fileName);
			params.put("fileSize", file.getSize());

			try (InputStream stream = file.getInputStream()) {
				fileInfo = getUploadService().uploadFile(stream, params);
			}

			if (fileInfo != null) {
				fileInfo.setFileBytes(null);
				result.setData(fileInfo);
			}
		} catch (Exception e) {
			// The caller's result object is filled in place and returned, so an error leaves data
			// unset.
			setExceptionResult(result, StateEnum.ERROR_ATTACHMENT.getCode(), StateEnum.ERROR_ATTACHMENT.getText(), e);
		}
		return result;
	}

	/**
	 * 检查文件是否存在
	 * 
	 * @param fileMd5 文件md5
	 * @return
	 */
	@ApiOperation(value = "检查文件是否存在", notes = "检查文件是否存在")
	@SuppressWarnings("deprecation")
	public APIResult<String> checkMd5(@ApiParam(name = "fileMd5", value = "文件唯一标识", required = true) @RequestParam(name = "fileMd5", required = true) String fileMd5) {
		APIResult<String> result = new APIResult<>();
		try {
			// The MD5 string is passed through as given. The boolean answer is returned as "Y" or
			// "N" rather than as JSON true or false.
			boolean isExists = getUploadService().checkMd5(fileMd5);
			result.setData(isExists ? "Y" : "N");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_ATTACHMENT.getCode(), StateEnum.ERROR_ATTACHMENT.getText(), e);
		}
		return result;
	}

	/**
	 * 检查分块文件
	 * @param uploadFileVo
	 * @return
	 */
	@ApiOperation(value = "检查分块文件", notes = "检查分块文件")
	@SuppressWarnings("deprecation")
	public APIResult<String> checkChunk(@ApiParam(name = "uploadFileVo", value = "文件上传对象", required = true) @RequestBody(required = true) UploadFileVo uploadFileVo) {
		APIResult<String> result = new APIResult<>();
		try {
			// Only Vo-derived parameters are used here; request parameters are not merged as they
			// are for uploads.
			boolean isExists = getUploadService().checkChunk(getUploadParams(uploadFileVo));
			result.setData(isExists ? "Y" : "N");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_ATTACHMENT.getCode(), StateEnum.ERROR_ATTACHMENT.getText(), e);
		}
		return result;
	}

	/**
	 * 合并分块或者根据isFileExists，保存文件
	 * @param uploadFileVo
	 * @return
	 */
	@ApiOperation(value = "合并分块", notes = "合并分块",
			extensions = {
					@Extension(properties = {
							@ExtensionProperty(name = "submitCtrl", value = "Y")
					})
			}
	)
	@SuppressWarnings("deprecation")
	@Signature
	public APIResult<AttachmentPo> saveFile(@ApiParam(name = "uploadFileVo", value = "文件上传对象", required = true) @RequestBody(required = true) UploadFileVo uploadFileVo) {
		APIResult<AttachmentPo> result = new APIResult<>();
		// A Vo flagged as existing goes to saveFile; otherwise mergeChunks is asked to build the
		// file from its chunks. Both receive the same params.
		boolean fileExists = uploadFileVo.isFileExists();
		//根据文件对象中的属性来获取请求
		Map<String, Object> params = getUploadParams(uploadFileVo);
		params.put("originalFilename", uploadFileVo.getFileName());
		params.put("fileSize", uploadFileVo.getFileSize());
		AttachmentPo fileInfo = null;

		try {
			if (fileExists) {
				fileInfo = getUploadService().saveFile(params);
			} else {
				fileInfo = getUploadService().mergeChunks(params);
			}

			if (fileInfo != null) {
				fileInfo.setFileBytes(null);
				result.setData(fileInfo);
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_ATTACHMENT.getCode(), StateEnum.ERROR_ATTACHMENT.getText(), e);
		}
		return result;
	}

	/**
	 * 获取上传参数
	 * 
	 * @param uploadFileVo
	 * @return
	 */
	private Map<String, Object> getUploadParams(UploadFileVo uploadFileVo) {
		Map<String, Object> params = new HashMap<>();

		// A null Vo yields an empty map without user fields. When this map is merged with the
		// request-based one, those fields are filled from there.
		if (null == uploadFileVo)
			return params;

		params.put("uploadType", uploadFileVo.getUploadType());
		params.put("fileMd5", uploadFileVo.getFileMd5());
		params.put("isChunk", uploadFileVo.isChunk());
		params.put("chunk", uploadFileVo.getChunk());
		params.put("chunkSize", uploadFileVo.getChunkSize());


		params.put("curUserId", ContextUtil.getCurrentUser().getUserId());
		params.put("curAccount", ContextUtil.getCurrentUser().getAccount());
		params.put("curUserName", ContextUtil.getCurrentUser().getFullname());

		// paramJson is merged last with putAll, so any of its keys, including uploadType or the
		// cur* user fields, replace the values set above.
		if (StringUtil.isNotEmpty(uploadFileVo.getParamJson())) {
			try {
				Map<String, Object> m = JacksonUtil.toMap(uploadFileVo.getParamJson());
				if (BeanUtils.isNotEmpty(m))
					params.putAll(m);
			} catch (Exception e) {
				// Parse failures are rethrown as IllegalArgumentException with message
				// "paramJson", keeping the original cause.
				throw new IllegalArgumentException("paramJson", e);
			}
		}
		return params;
	}

	/**
	 * 从request中获取上传参数
	 * @param request
	 * @return
	 */
	private Map<String, Object> getUploadParams(HttpServletRequest request) {
		// uploadType defaults to "file" and isChunk to true when the request omits them. chunkSize
		// is kept as the raw string, not converted to a number.
		String uploadType = RequestUtil.getString(request, "uploadType", "file");

		String paramJson = RequestUtil.getString(request, "paramJson");

		String fileMd5 = RequestUtil.getString(request, "fileMd5");
		Boolean isChunk = RequestUtil.getBoolean(request, "isChunk", true);

		String chunk = RequestUtil.getString(request, "chunk");
		String chunkSize = RequestUtil.getString(request, "chunkSize");

		Map<String, Object> params = new HashMap<>();
		params.put("uploadType", uploadType);
		params.put("fileMd5", fileMd5);
		params.put("isChunk", isChunk);
		params.put("chunk", chunk);
		params.put("chunkSize", chunkSize);
		// User identity is added on every call here, unlike the Vo variant, which skips it for a
		// null Vo.
		params.put("curUserId", ContextUtil.getCurrentUser().getUserId());
		params.put("curAccount", ContextUtil.getCurrentUser().getAccount());
		params.put("curUserName", ContextUtil.getCurrentUser().getFullname());
		//用户可用JSon字符串参数
		if (StringUtil.isNotEmpty(paramJson)) {
			try {
				Map<String, Object> paramMap = JacksonUtil.toMap(paramJson);
				if (BeanUtils.isNotEmpty(paramMap))
					params.putAll(paramMap);
			} catch (Exception e) {
				throw new IllegalArgumentException("paramJson", e);
			}
		}

		return params;
	}
}
