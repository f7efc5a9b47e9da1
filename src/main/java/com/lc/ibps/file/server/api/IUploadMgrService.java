/*
 * Spring MVC endpoint under /upload that records a file already in storage.
 */
package com.lc.ibps.file.server.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.file.server.model.UploadFileVo;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 文件上传管理
 */
@RequestMapping("/upload")
@ResponseBody
public interface IUploadMgrService {

	/**
	 * Per IUploadService.saveFile, the file is expected to have been found by checkMd5 first.
	 */
	@PostMapping("/saveFile")
	APIResult<AttachmentPo> saveFile(@RequestBody UploadFileVo uploadFileVo);
}
