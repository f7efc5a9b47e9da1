/*
 * Spring MVC endpoints under /upload: single and parameterized uploads, md5 lookup and chunk
 * checks for resumable uploads.
 */
package com.lc.ibps.file.server.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.file.server.model.UploadFileVo;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传
 */
@RequestMapping("/upload")
@ResponseBody
public interface IUploadService {

	/**
	 * Expects a multipart part named "file".
	 */
	@PostMapping("/upload")
	APIResult<AttachmentPo> uploadFile(@RequestPart("file") MultipartFile file);

	/**
	 * uploadFileVo arrives as a string parameter; Spring can convert it through UploadFileVo's
	 * static valueOf(String).
	 */
	@PostMapping("/uploadFile")
	APIResult<AttachmentPo> uploadFile(@RequestPart("file") MultipartFile file, @RequestParam("uploadFileVo") UploadFileVo uploadFileVo);

	/**
	 * Lets a client skip sending a file whose md5 is already known.
	 */
	@GetMapping("/checkMd5")
	APIResult<String> checkMd5(@RequestParam("fileMd5") String fileMd5);

	/**
	 * Asks whether one chunk still needs to be uploaded.
	 */
	@PostMapping("/checkChunk")
	APIResult<String> checkChunk(@RequestBody UploadFileVo uploadFileVo);
}
