/*
 * Spring MVC endpoints under /attachment that create, rename and delete attachment records.
 */
package com.lc.ibps.file.server.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 附件管理
 */
@RequestMapping("/attachment")
@ResponseBody
public interface IAttachmentMgrService {

	/**
	 * The JSON body maps onto the record; the tests read the new id from the result's variables.
	 */
	@PostMapping("/save")
	APIResult<Void> save(@RequestBody AttachmentPo attachmentPo);

	/**
	 * Renames by id; the tests expect a non-200 state for an unknown id.
	 */
	@PostMapping("/modifyName")
	APIResult<Void> modifyName(@RequestParam("attachmentId") String attachmentId, @RequestParam("fileName") String fileName);

	/**
	 * Spring binds a comma-separated value such as "a,b" to the array.
	 */
	@PostMapping("/remove")
	APIResult<Void> remove(@RequestParam("attachmentIds") String[] attachmentIds);
}
